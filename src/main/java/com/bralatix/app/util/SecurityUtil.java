/*
 * Converts message text to and from several wire forms: RSA with a Base64 X.509 public key or
 * PKCS#8 private key plus a marker prefix, plain Base64, and AES/CBC with PKCS5 padding in two
 * styles. One AES style takes a Base64 key and puts a fresh provider-chosen IV in front of the
 * cipher text. The other builds key and IV from the first 16 characters of two strings and caches
 * one encrypt and one decrypt Cipher in static fields until a call passes isLogout. generateKey
 * fills the static key pair and the Base64 copies in Util, and decryptV1Enc falls back to
 * Util.imsPrivateKey for "V2ENC" text. Many methods catch every exception and return their input
 * unchanged.
 */
package com.bralatix.app.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
    /**
     * Set by generateKey below, which clears both if key generation throws.
     */
    public static PrivateKey privateKey;
    public static PublicKey publicKey;

    public static String encryptV2Enc(String toEnc, String strPublicKey) {

        try {
            byte[] publicKeyBytes = Base64.decode(strPublicKey, Base64.DEFAULT);

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key string must be Base64 of an X.509 encoding, the form publicKey.getEncoded()
            // yields in generateKey.
            PublicKey pubKey = keyFactory.generatePublic(keySpec);

            // The Constant.IMS_ETOE_MSG prefix is what decryptV2Enc checks after decrypting; text
            // without it comes out as Constant.INVALID_MESSAGE on the other side.
            byte[] encrypted = RSAEncrypt(Constant.IMS_ETOE_MSG + toEnc, pubKey);
            // Android's Base64.DEFAULT wraps lines and ends with a newline, so the result may span
            // several lines.
            String encryptedText = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Test messages are marked with a "TT" prefix
            if ("ENC TEST".equalsIgnoreCase(toEnc)) {
                encryptedText = "TT" + encryptedText;
            }
            return encryptedText;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the plain input comes back, not cipher text.
        return toEnc;
    }

    public static String decryptV2Enc(String toDec, String strPrivateKey) {

        String decryptedMsg = null;
        try {
            // Expects bare Base64; decryptV1Enc removes the "V2ENC" tag before calling here.
            byte[] enc = Base64.decode(toDec, Base64.DEFAULT);
            byte[] privateKeyBytes = Base64.decode(strPrivateKey, Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            PrivateKey privKey = keyFactory.generatePrivate(keySpec);

            decryptedMsg = RSADecrypt(enc, privKey);

           // Only text starting with the marker added by encryptV2Enc is accepted, and the marker
           // is cut off, e.g. marker + "hi" yields "hi".
           if (decryptedMsg != null && decryptedMsg.startsWith(Constant.IMS_ETOE_MSG)) {
                decryptedMsg = decryptedMsg.substring(Constant.IMS_ETOE_MSG.length());
            }
            else {
                decryptedMsg = Constant.INVALID_MESSAGE;
            }
        }
        catch (Exception e) {
            // Unlike most helpers here, a failure never echoes the input back but gives
            // Constant.INVALID_MESSAGE.
            decryptedMsg = Constant.INVALID_MESSAGE;
        }
        return decryptedMsg;
    }

    /**
     * Only Base64-encodes the UTF-8 bytes; base64decrypt or the non-V2ENC branch of decryptV1Enc
     * reverses it.
     */
    public static String encryptV1Enc(String toEnc, String base64Key) {
        try {
            //base64Key Not In use
            return Base64.encodeToString(toEnc.getBytes("UTF-8"), Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return toEnc;
    }

    /**
     * Inverse of base64encrypt; malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is caught so the input is returned.
     */
    public static String base64decrypt(String toEnc) {
        try {
            byte[] decodedEnc = Base64.decode(toEnc, Base64.DEFAULT);
            return new String(decodedEnc, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            return toEnc;
        }
    }

    public static String nLabsEncrypt(String toEnc, String EncryptionKey, String random) {
        return nLabsEncrypt(toEnc,EncryptionKey,random,false);
    }

    /**
     * Key and IV are the first 16 characters of each string as default-charset bytes, so 16-byte
     * AES-128 material when those characters are single-byte; a string shorter than 16 throws
     * StringIndexOutOfBoundsException and the input is returned.
     */
    public static String nLabsEncrypt(String toEnc, String EncryptionKey, String random, boolean isLogout) {
        try {
            String keyText = EncryptionKey.substring(0,16);
            byte[] enkeyText = keyText.getBytes();

            String ivtext=random.substring(0,16);
            byte[] ivBytes  = ivtext.getBytes();

            // Only isLogout makes the cached cipher be rebuilt with this key and IV; otherwise a
            // cipher cached by an earlier call is reused whatever key is passed.
            return encrypt(toEnc, ivBytes, enkeyText,isLogout);
        }
        catch (Exception e) {
            e.printStackTrace();
            return toEnc;
        }
    }

    public static String nLabsDecrypt(String toEnc, String EncryptionKey, String random) {
        return nLabsDecrypt(toEnc,EncryptionKey,random,false);
    }
    /**
     * Mirrors nLabsEncrypt: same 16-character slicing, and the decryptCipher cached by an earlier
     * call is used unless isLogout is true.
     */
    public static String nLabsDecrypt(String toEnc, String EncryptionKey, String random, boolean isLogout) {
        try {
                String keyText = EncryptionKey.substring(0, 16);
                byte[] enkeyText = keyText.getBytes();

                String ivtext = random.substring(0, 16);
                byte[] ivBytes = ivtext.getBytes();

                return decrypt(toEnc,ivBytes,enkeyText,isLogout);

        }
        catch (Exception e) {
            e.printStackTrace();
            return toEnc;
        }
    }

    public static String base64encrypt(String toEnc) {
        try {
            return Base64.encodeToString(toEnc.getBytes("UTF-8"), Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
            return toEnc;
        }
    }

    /**
     * Text tagged "V2ENC" goes to RSA decryption with the given key, or with Util.imsPrivateKey
     * when the key is null; anything else is read as plain Base64.
     */
    public static String decryptV1Enc(String toDec, String base64Key) {
        try {
            if (toDec != null && toDec.startsWith("V2ENC")) {
                if (base64Key != null) {
                    // replace removes every "V2ENC" occurrence in the string, not just the leading
                    // tag.
                    return decryptV2Enc(toDec.replace("V2ENC", ""), base64Key);
                }
                return decryptV2Enc(toDec.replace("V2ENC", ""), Util.imsPrivateKey);
            }
            byte[] decodedEnc = Base64.decode(toDec, Base64.DEFAULT);
            return new String(decodedEnc, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return toDec;
    }

    /**
     * If PAGE_SIZE were 100 and totalPage 2, a 250-character message would be cut to 200
     * characters plus the "Read more" link, while one of 200 or fewer is returned as is.
     */
    public static String pagination(String chatMsg, int totalPage) {
        String displayMsg = chatMsg;

        if (chatMsg.length() > (Constant.PAGE_SIZE * totalPage)) {
            displayMsg = chatMsg.substring(0, (Constant.PAGE_SIZE * totalPage)) + ".. <a href='#'>Read more</a>";
        }
        return displayMsg;
    }

    /**
     * Expands short font tags into HTML, e.g. "<f c=red>x</f>" becomes "<FONT COLOR=red>x</FONT>";
     * nothing is decrypted.
     */
    public static String decryptHTML(String encMessage) {
        String formattedMessage = encMessage;
        formattedMessage = formattedMessage.replace("<f c=", "<FONT COLOR=");
        formattedMessage = formattedMessage.replace("</f>", "</FONT>");
        return formattedMessage;
    }

    /**
     * Each call makes a fresh 2048-bit RSA pair and replaces the previous keys in both places, so
     * text encrypted for the old public key can't be read with the new Util.imsPrivateKey.
     */
    public static void generateKey() {
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");

            keygen.initialize(2048);
            KeyPair keys = keygen.genKeyPair();
            publicKey = keys.getPublic();
            privateKey = keys.getPrivate();

            // Keep both keys Base64-encoded in Util
            Util.imsPrivateKey = Base64.encodeToString(privateKey.getEncoded(), Base64.NO_PADDING);
            // NO_PADDING omits the trailing '=' characters of the encoding.
            Util.imsPublicKey = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_PADDING);
        }
        catch (Exception e) {

            // On failure all four are cleared so no half-updated pair remains.
            publicKey = null;
            privateKey = null;
            Util.imsPrivateKey = null;
            Util.imsPublicKey = null;
        }
    }

    /**
     * The plain text, including any marker prefix, must fit in one RSA block for the key size or
     * doFinal throws; longer text is not split.
     */
    public static byte[] RSAEncrypt(final String plain, PublicKey pubKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        return cipher.doFinal(plain.getBytes());
    }

    public static String RSADecrypt(byte[] cipherText, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] dectyptedText = cipher.doFinal(cipherText);
        // Decoded with the platform default charset, matching getBytes() in RSAEncrypt.
        return new String(dectyptedText);
    }

    /**
     * Uses the Base64 key in strKey directly; init without an IV lets the provider pick a random
     * one, copied into the first 16 bytes of the output.
     */
    public static String encrypt(String plainText, String strKey, String random) {
        String encrypted = plainText;

        try {
            byte[] seed = random.getBytes();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed);
            keyGenerator.init(128, secureRandom);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] encodedKey         = Base64.decode(strKey, Base64.DEFAULT);
            // The decoded key must be 16, 24 or 32 bytes, or init throws and plainText comes back
            // unchanged.
            SecretKeySpec key = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");

            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptionBytes = c.doFinal(plainText.getBytes("UTF8"));

            // The random IV goes in front of the cipher text, where decrypt reads it back
            byte[] ivAndEncryption = new byte[16 + encryptionBytes.length];
            System.arraycopy(c.getIV(), 0, ivAndEncryption, 0, 16);
            System.arraycopy(encryptionBytes, 0, ivAndEncryption, 16, encryptionBytes.length);

            // Example: a 5-byte text pads to one 16-byte block, so 16 IV bytes plus 16 cipher
            // bytes are Base64-encoded.
            encrypted = Base64.encodeToString(ivAndEncryption, Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Expects output of the three-String encrypt made with the same strKey: 16 IV bytes, then the
     * cipher text.
     */
    public static String decrypt(String encryptedText, String strKey, String random) {

        String decrypt = encryptedText;
        try {
            byte[] seed = random.getBytes();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed);
            keyGenerator.init(128, secureRandom);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] encodedKey         = Base64.decode(strKey, Base64.DEFAULT);

            SecretKeySpec originalKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");

            // The IV is the first block that encrypt wrote
            byte[] ivAndEncryption = Base64.decode(encryptedText, Base64.DEFAULT);
            c.init(Cipher.DECRYPT_MODE, originalKey, new IvParameterSpec(ivAndEncryption, 0, 16));

            // Input shorter than 16 bytes makes the IV spec throw, and the catch returns the
            // input.
            byte[] decryptionBytes = c.doFinal(ivAndEncryption, 16, ivAndEncryption.length - 16);
            decrypt = new String(decryptionBytes);
        }
        catch (Exception e) {
            e.printStackTrace();
            return encryptedText;
        }
        return decrypt;
    }

    /**
     * Shared by all callers and rebuilt only when null or on an isLogout call, so the first key
     * and IV used stay in effect until then.
     */
    private static Cipher encryptCipher,decryptCipher;

    public static String encrypt(String plainText, byte[] utf8bytesIv, byte[] utf8bytesPwd) {
        return encrypt(plainText,utf8bytesIv,utf8bytesPwd,false);
    }

    /**
     * Reusing one Cipher works because doFinal returns it to its initialized state with the same
     * IV, so equal plain text gives equal cipher text.
     */
    public static String encrypt(String plainText, byte[] utf8bytesIv, byte[] utf8bytesPwd,boolean isLogout) {
        // encryption cipher
        if (encryptCipher == null || isLogout) {
            IvParameterSpec ivSpec = new IvParameterSpec(utf8bytesIv);

            SecretKeySpec key = new SecretKeySpec(utf8bytesPwd, "AES");

            try {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String cipherText = null;
        // Null input returns null, but only after the cipher has been set up.
        if(plainText==null)
            return plainText;
        try {
            cipherText = Base64.encodeToString(encryptCipher.doFinal(plainText.getBytes()),Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Base64 line breaks are swapped for the @@##@@ token so the result stays on one line;
        // decrypt puts them back.
        return cipherText.replace("\n","@@##@@");
    }

    public static String decrypt(String cipherText, byte[] utf8bytesIv, byte[] utf8bytesPwd) {
        return decrypt(cipherText,utf8bytesIv,utf8bytesPwd,false);
    }

    /**
     * A setup failure leaves decryptCipher as it was; if it is still null, the doFinal below
     * throws and the input is returned.
     */
    public static String decrypt(String cipherText, byte[] utf8bytesIv, byte[] utf8bytesPwd,boolean isLogout) {

        // decryption cipher
        if (decryptCipher == null || isLogout) {
            IvParameterSpec ivSpec = new IvParameterSpec(utf8bytesIv);

            SecretKeySpec key = new SecretKeySpec(utf8bytesPwd, "AES");

            try {
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            } catch (Exception e) {
            }
        }

        try {
            // Restores the line breaks that encrypt replaced before Base64 decoding.
            byte[] utf8bytes = Base64.decode(cipherText.replace("@@##@@","\n"),Base64.DEFAULT);
            return new String(decryptCipher.doFinal(utf8bytes),"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return cipherText;
        }
    }
}
