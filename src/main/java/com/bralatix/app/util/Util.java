package com.bralatix.app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.ContactDetails;
import com.bralatix.app.bean.ImageDetails;
import com.bralatix.app.bean.LinkDetails;
import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.contacts.ContactDialog;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.contacts.CreateCallerActivity;
import com.bralatix.app.contacts.CreateGroupActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared state (session, registration wizard, screen flags, version and folders) and its
 * static helpers: text and header handling, colours and avatars, the Intents of the contact and
 * chat screens, the device address book, the server calls and the media and picture downloads.
 * Its static initialisers use no Constant field, because Constant's own initialiser calls
 * getEmijoByUnicode.
 */
public class Util {

    // ---------------------------------------------------------------- session

    private static String imsNo = "";
    /**
     * "123" means that no session is loaded; the screens and services compare against it.
     */
    public static String imsPassword = "123";
    public static String imsPrivateKey;
    public static String imsPublicKey;
    public static String imsBackupKey;
    public static String myPhoneNo;
    public static String myCountryCode = "91";
    public static String InstanceID;
    public static String InstanceToken;

    // ---------------------------------------------------------------- registration wizard

    public static String ACTION;
    public static String MOBILE_NO;
    public static String COUNTRY_CODE;
    public static String ACTIVATION_CODE;
    public static boolean PHONE_VALIDATION = false;
    public static String PHONE_VALIDATION_NUMBER;
    public static String NAME;
    public static String DATE_OF_BIRTH;
    public static String SIX_DIGIT_NO;
    public static String PROFILE_PIC;
    public static String DEVICE_ID;
    public static String SUBSCRIBER_ID;
    public static String SIM_SERIAL_NUMBER;
    public static String SIM_OPERATOR;
    public static String SIM_OPERATOR_NAME;
    public static boolean IS_VALIDATED = false;
    public static boolean IS_ACCOUNT_REGISTRATION = false;
    public static final String IMS_ACCOUNT_TYPE = "com.nlabs.ims.IMS_ACCOUNT";

    // ---------------------------------------------------------------- flags

    public static boolean DEBUG = false;
    /**
     * A number the server never issues (the month part is 00), so debugging is only switched on
     * by the chat command unless this account is the developer's.
     */
    public static final String DEBUG_NO = "#0000000000";
    public static boolean CALL = false;
    public static boolean VIDEO_CALL = false;
    public static boolean IS_USER_ACTIVE = false;
    public static boolean HOME_DONT_CHANGE = false;
    public static boolean DONT_CHANGE = false;
    public static boolean IS_ACTIVE = false;
    public static boolean IS_FORCE = false;
    public static int IN_ACTIVE_COUNT = 1;

    // ---------------------------------------------------------------- version

    public static final String VERSION = "1.14";
    public static final String VERSION_CODE = "14";
    /**
     * Part of every request's encryption; the server replacement uses the same number.
     */
    public static final int VERSION_CODE_INT = 14;
    public static final int MAX_RECORD_COUINT = 20;

    // ---------------------------------------------------------------- folders (each ends with "/")

    private static final String ROOT_PATH = getRootPath() + "/IMS/";
    public static String IMAGE_PATH = ROOT_PATH + "Media/IMS Images/";
    public static String VIDEO_PATH = ROOT_PATH + "Media/IMS Video/";
    public static String AUDIO_PATH = ROOT_PATH + "Media/IMS Audio/";
    public static String DOC_PATH = ROOT_PATH + "Media/IMS Documents/";
    public static String PROFILE_PIC_PATH = ROOT_PATH + "Media/IMS Profile Pictures/";
    public static String BACKUP_PATH = ROOT_PATH + "Backup/";

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

    /**
     * Server ids of the media downloads in progress, so that a list redrawn during a download does
     * not start the same download again.
     */
    private static final Set<String> downloads = new HashSet<String>();

    private static String getRootPath() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable e) {
            return "/sdcard";
        }
    }

    public static String getIMSNo() {
        return imsNo;
    }

    public static void setIMSNo(String no) {
        imsNo = no;
    }

    /**
     * Loads the account from the property table, as the services do, and points ConnectionUtil at
     * the stored host. Missing properties leave the current values (the password stays "123").
     */
    public static void initializeSession(DatabaseHelper databaseHelper) {
        try {
            String no = databaseHelper.getPropertyValue(Constant.IMS_NO_KEY);
            if (no != null) {
                setIMSNo(no);
            }
            String key = databaseHelper.getPropertyValue(Constant.KEY);
            if (key != null) {
                imsPassword = key;
            }
            imsPrivateKey = databaseHelper.getPropertyValue(Constant.PRIVATE_KEY);
            imsPublicKey = databaseHelper.getPropertyValue(Constant.PUBLIC_KEY);
            imsBackupKey = databaseHelper.getPropertyValue(Constant.BACKUP_KEY);
            myPhoneNo = databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
            String countryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
            if (countryCode != null) {
                myCountryCode = countryCode;
            }

            String useSecureConnection = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
            if (useSecureConnection != null) {
                ConnectionUtil.setConnectionMode(useSecureConnection);
            } else {
                ConnectionUtil.setConnectionMode("false");
            }
            String hostName = databaseHelper.getPropertyValue(Constant.HOST_NAME);
            if (hostName == null) {
                PropertyConfig hostProperty = new PropertyConfig();
                hostProperty.setKey(Constant.HOST_NAME);
                hostProperty.setValue(ConnectionUtil.HOST);
                databaseHelper.createPropertyConfig(hostProperty);
                hostName = ConnectionUtil.HOST;
            }
            ConnectionUtil.hostUrl = hostName + "/";
            ConnectionUtil.hostURL = ConnectionUtil.connectionMode + ConnectionUtil.hostUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- text helpers

    /**
     * MD5 as 32 upper-case hex characters; null counts as "".
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((s == null ? "" : s).getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, hash));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * The plain text of a stored message, for previews, notifications, copy and share.
     */
    public static String removeHTML(String html) {
        if (html == null) {
            return "";
        }
        return Html.fromHtml(SecurityUtil.decryptHTML(html)).toString();
    }

    /**
     * Turns typed text into the stored form that the chat shows through Html.fromHtml: markup
     * characters are escaped, "#" too (it separates the fields of a media message), and line
     * breaks become "<br>".
     */
    public static String formatMessage(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '#') {
                sb.append("&#35;");
            } else if (ch == '\n') {
                sb.append("<br>");
            } else if (ch != '\r') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Splits the headers off the front of a message. Forwarded: HEADER, FORWARDED. Reply: HEADER,
     * REPLIED, sender, quoted text, image or "N", server id. Link: HEADER, LINK, host, title,
     * description, image or "N". Each is kept whole with its trailing divider, the remaining body
     * becomes the message. A message without a header is left as it is, so calling this again on
     * the body keeps the headers found before.
     */
    public static void checkHeader(MessageDetails messageDetails) {
        if (messageDetails == null || messageDetails.getMessage() == null) {
            return;
        }
        String message = messageDetails.getMessage();
        String start = Constant.HEADER + Constant.DIVIDER;
        while (message.startsWith(start)) {
            int end;
            if (message.startsWith(start + Constant.FORWARDED + Constant.DIVIDER)) {
                end = afterDividers(message, 2);
                messageDetails.setForwardMsg(message.substring(0, end));
            } else if (message.startsWith(start + Constant.REPLIED + Constant.DIVIDER)) {
                end = afterDividers(message, 6);
                if (end == -1) {
                    break;
                }
                messageDetails.setReplyMsg(message.substring(0, end));
            } else if (message.startsWith(start + Constant.LINK + Constant.DIVIDER)) {
                end = afterDividers(message, 6);
                if (end == -1) {
                    break;
                }
                messageDetails.setLinkMsg(message.substring(0, end));
            } else {
                break;
            }
            messageDetails.setHeader(true);
            message = message.substring(end);
        }
        messageDetails.setMessage(message);
    }

    /**
     * The position just after the given number of dividers, or -1 when there are fewer.
     */
    private static int afterDividers(String text, int count) {
        int position = 0;
        for (int i = 0; i < count; i++) {
            int next = text.indexOf(Constant.DIVIDER, position);
            if (next == -1) {
                return -1;
            }
            position = next + Constant.DIVIDER.length();
        }
        return position;
    }

    /**
     * The title of a conversation that has no saved name: the service numbers get their label,
     * any other number is shown as it is.
     */
    public static String transformName(String noOrName) {
        if (noOrName == null) {
            return "";
        }
        if ("#IMS".equals(noOrName)) {
            return "IMS";
        } else if ("#INFO".equals(noOrName)) {
            return "Info";
        } else if ("#NEWS".equals(noOrName)) {
            return "News";
        } else if ("#ALERT".equals(noOrName)) {
            return "Alert";
        } else if ("#BIRTHDAY".equals(noOrName)) {
            return "Birthday";
        } else if ("#IMS_SYSTEM".equals(noOrName)) {
            return "System";
        }
        return noOrName;
    }

    public static String getErrorStr(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Digits only, for file names.
     */
    public static String getStrSysTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * to minus from, in days (1), hours (2), minutes (3), seconds (4) or milliseconds (any other
     * unit); 0 when a date is missing.
     */
    public static long getDateDifference(Date from, Date to, int unit) {
        if (from == null || to == null) {
            return 0;
        }
        long difference = to.getTime() - from.getTime();
        if (unit == 1) {
            return difference / (24L * 60 * 60 * 1000);
        } else if (unit == 2) {
            return difference / (60L * 60 * 1000);
        } else if (unit == 3) {
            return difference / (60L * 1000);
        } else if (unit == 4) {
            return difference / 1000L;
        }
        return difference;
    }

    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Start of the first http or https link at or after from, or -1.
     */
    public static int getIndex(String text, int from) {
        if (text == null || from < 0 || from > text.length()) {
            return -1;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find(from) ? matcher.start() : -1;
    }

    /**
     * The first http or https link in the text without trailing punctuation, or null.
     */
    public static String getUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String url = matcher.group();
        while (url.length() > 0 && ".,;:!?)'".indexOf(url.charAt(url.length() - 1)) != -1) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static boolean needRequestRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The fixed senders of system, news and greeting messages.
     */
    public static boolean isService(String no) {
        return "#IMS".equals(no) || "#INFO".equals(no) || "#NEWS".equals(no) || "#ALERT".equals(no)
                || "#BIRTHDAY".equals(no) || "#IMS_SYSTEM".equals(no);
    }

    /**
     * Group numbers are in-app ("#") numbers that are neither a service number nor a user's
     * number ("#" and ten digits).
     */
    public static boolean isGroup(String no) {
        if (no == null || !no.startsWith("#") || isService(no)) {
            return false;
        }
        return !no.substring(1).matches("[0-9]{10}");
    }

    // ---------------------------------------------------------------- phone numbers and countries

    /**
     * A device contact's number in the server's form, country code and national number without
     * "+": "+44 20..." gives "4420...", "0044..." gives "44...", a national number ("0..." or
     * without a country code) gets the given country code in front.
     */
    public static String getPhoneNo(String countryCode, String number) {
        if (number == null) {
            return null;
        }
        String no = number.trim();
        if (no.startsWith("#")) {
            return no;
        }
        boolean international = no.startsWith("+");
        no = no.replaceAll("[^0-9]", "");
        if (international) {
            return no;
        }
        if (no.startsWith("00")) {
            return no.substring(2);
        }
        if (no.startsWith("0")) {
            return countryCode + no.substring(1);
        }
        if (countryCode != null && no.length() > 10 && no.startsWith(countryCode)) {
            return no;
        }
        return countryCode + no;
    }

    /**
     * The country name of a full number (country code first), found by its longest matching
     * dial code; "" when none matches.
     */
    public static String getCountry(String fullNumber) {
        if (fullNumber == null) {
            return "";
        }
        String no = fullNumber.replaceAll("[^0-9]", "");
        for (int length = Math.min(4, no.length()); length > 0; length--) {
            String name = COUNTRY_LIST.get(no.substring(0, length));
            if (name != null) {
                return name;
            }
        }
        return "";
    }

    /**
     * The code that goes into an invitation: six digits made from the two numbers, so the same
     * invitation always carries the same code.
     */
    public static String getValidationCode(String myFullNo, String inviteeNo, String extra) {
        String hash = md5(myFullNo + "#" + inviteeNo + "#" + extra);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < hash.length() && code.length() < 6; i++) {
            code.append(Character.digit(hash.charAt(i), 16) % 10);
        }
        return code.toString();
    }

    private static final LinkedHashMap<String, String> COUNTRY_LIST = getCountryList();

    /**
     * Dial codes and the country names shown in the pickers, in display order.
     */
    public static LinkedHashMap<String, String> getCountryList() {
        String[] countries = {
                "93", "Afghanistan", "355", "Albania", "213", "Algeria", "376", "Andorra",
                "244", "Angola", "54", "Argentina", "374", "Armenia", "297", "Aruba",
                "61", "Australia", "43", "Austria", "994", "Azerbaijan", "973", "Bahrain",
                "880", "Bangladesh", "375", "Belarus", "32", "Belgium", "501", "Belize",
                "229", "Benin", "975", "Bhutan", "591", "Bolivia", "387", "Bosnia and Herzegovina",
                "267", "Botswana", "55", "Brazil", "673", "Brunei", "359", "Bulgaria",
                "226", "Burkina Faso", "257", "Burundi", "855", "Cambodia", "237", "Cameroon",
                "238", "Cape Verde", "236", "Central African Republic", "235", "Chad", "56", "Chile",
                "86", "China", "57", "Colombia", "269", "Comoros", "242", "Congo",
                "243", "Congo (DRC)", "682", "Cook Islands", "506", "Costa Rica", "225", "Cote d'Ivoire",
                "385", "Croatia", "53", "Cuba", "599", "Curacao", "357", "Cyprus",
                "420", "Czech Republic", "45", "Denmark", "253", "Djibouti", "593", "Ecuador",
                "20", "Egypt", "503", "El Salvador", "240", "Equatorial Guinea", "291", "Eritrea",
                "372", "Estonia", "268", "Eswatini", "251", "Ethiopia", "500", "Falkland Islands",
                "298", "Faroe Islands", "679", "Fiji", "358", "Finland", "33", "France",
                "594", "French Guiana", "689", "French Polynesia", "241", "Gabon", "220", "Gambia",
                "995", "Georgia", "49", "Germany", "233", "Ghana", "350", "Gibraltar",
                "30", "Greece", "299", "Greenland", "590", "Guadeloupe", "502", "Guatemala",
                "224", "Guinea", "245", "Guinea-Bissau", "592", "Guyana", "509", "Haiti",
                "504", "Honduras", "852", "Hong Kong", "36", "Hungary", "354", "Iceland",
                "91", "India", "62", "Indonesia", "98", "Iran", "964", "Iraq",
                "353", "Ireland", "972", "Israel", "39", "Italy", "81", "Japan",
                "962", "Jordan", "254", "Kenya", "686", "Kiribati", "383", "Kosovo",
                "965", "Kuwait", "996", "Kyrgyzstan", "856", "Laos", "371", "Latvia",
                "961", "Lebanon", "266", "Lesotho", "231", "Liberia", "218", "Libya",
                "423", "Liechtenstein", "370", "Lithuania", "352", "Luxembourg", "853", "Macau",
                "261", "Madagascar", "265", "Malawi", "60", "Malaysia", "960", "Maldives",
                "223", "Mali", "356", "Malta", "692", "Marshall Islands", "596", "Martinique",
                "222", "Mauritania", "230", "Mauritius", "52", "Mexico", "691", "Micronesia",
                "373", "Moldova", "377", "Monaco", "976", "Mongolia", "382", "Montenegro",
                "212", "Morocco", "258", "Mozambique", "95", "Myanmar", "264", "Namibia",
                "674", "Nauru", "977", "Nepal", "31", "Netherlands", "687", "New Caledonia",
                "64", "New Zealand", "505", "Nicaragua", "227", "Niger", "234", "Nigeria",
                "683", "Niue", "850", "North Korea", "389", "North Macedonia", "47", "Norway",
                "968", "Oman", "92", "Pakistan", "680", "Palau", "970", "Palestine",
                "507", "Panama", "675", "Papua New Guinea", "595", "Paraguay", "51", "Peru",
                "63", "Philippines", "48", "Poland", "351", "Portugal", "974", "Qatar",
                "262", "Reunion", "40", "Romania", "7", "Russia", "250", "Rwanda",
                "290", "Saint Helena", "508", "Saint Pierre and Miquelon", "685", "Samoa", "378", "San Marino",
                "239", "Sao Tome and Principe", "966", "Saudi Arabia", "221", "Senegal", "381", "Serbia",
                "248", "Seychelles", "232", "Sierra Leone", "65", "Singapore", "421", "Slovakia",
                "386", "Slovenia", "677", "Solomon Islands", "252", "Somalia", "27", "South Africa",
                "82", "South Korea", "211", "South Sudan", "34", "Spain", "94", "Sri Lanka",
                "249", "Sudan", "597", "Suriname", "46", "Sweden", "41", "Switzerland",
                "963", "Syria", "886", "Taiwan", "992", "Tajikistan", "255", "Tanzania",
                "66", "Thailand", "670", "Timor-Leste", "228", "Togo", "690", "Tokelau",
                "676", "Tonga", "216", "Tunisia", "90", "Turkey", "993", "Turkmenistan",
                "688", "Tuvalu", "256", "Uganda", "380", "Ukraine", "971", "United Arab Emirates",
                "44", "United Kingdom", "1", "United States", "598", "Uruguay", "998", "Uzbekistan",
                "678", "Vanuatu", "58", "Venezuela", "84", "Vietnam", "681", "Wallis and Futuna",
                "967", "Yemen", "260", "Zambia", "263", "Zimbabwe"};
        LinkedHashMap<String, String> countryList = new LinkedHashMap<String, String>();
        for (int i = 0; i < countries.length; i += 2) {
            countryList.put(countries[i], countries[i + 1]);
        }
        return countryList;
    }

    /**
     * Server caller type codes and the types stored locally.
     */
    public static Map<String, String> getTypeList() {
        Map<String, String> typeList = new LinkedHashMap<String, String>();
        typeList.put(Constant.IMS_CODE, Constant.IMS);
        typeList.put(Constant.IMS_GROUP_CODE, Constant.IMS_GROUP);
        typeList.put("103", "Phone Contact");
        typeList.put("104", "Personal");
        return typeList;
    }

    /**
     * Server caller subtype codes and the subtypes stored locally (the contact editor's list, the
     * group member subtype and the address-book phone kinds).
     */
    public static Map<String, String> getSubTypeList() {
        String[] subTypes = {"Friend", "Family", "Office", "Neighbour", "Relative", "Blocked", "Banking",
                "Insurance", "Loan", "Personal Loan", "Home Loan", "Financial Products", "Credit Cards",
                "Real Estate", "Education", "Health", "Consumer Goods", "Automobiles", "Communication",
                "Prepaid Connection", "Postpaid Connection", "Datacard Connection", "Broadcasting",
                "Entertainment", "Tourism", "Service", "Home Appliance", "Other", "Group Contact",
                "Home", "Mobile", "Work", "Phone"};
        Map<String, String> subTypeList = new LinkedHashMap<String, String>();
        for (int i = 0; i < subTypes.length; i++) {
            subTypeList.put(String.valueOf(201 + i), subTypes[i]);
        }
        return subTypeList;
    }

    // ---------------------------------------------------------------- colours and images

    /**
     * Default avatars of people; decoded as bitmaps.
     */
    public static int[] getId() {
        return new int[]{R.drawable.person2, R.drawable.contact};
    }

    /**
     * Default avatars of groups; decoded as bitmaps.
     */
    public static int[] getGroupId() {
        return new int[]{R.drawable.group2, R.drawable.groupcontact};
    }

    public static String[] getColor() {
        return new String[]{"#E91E63", "#9C27B0", "#3F51B5", "#1E88E5", "#00897B",
                "#43A047", "#F4511E", "#6D4C41", "#546E7A", "#D81B60"};
    }

    /**
     * The same name always gives the same index, valid in getId(), getGroupId() and getColor().
     */
    public static int getIndex(String name) {
        int count = Math.min(Math.min(getId().length, getGroupId().length), getColor().length);
        if (name == null || name.length() == 0) {
            return 0;
        }
        int sum = 0;
        String text = name.trim().toUpperCase();
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        return sum % count;
    }

    /**
     * The colour of a sender's name in group chats and reply quotes.
     */
    public static String getColorCode(String name) {
        String[] colors = getColor();
        if (name == null) {
            return colors[0];
        }
        return colors[Math.abs(name.hashCode() % colors.length)];
    }

    public static int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The screen width in pixels, which the callers use as the side of full-width squares.
     */
    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The bitmap cut to the largest centred circle, for avatars.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    // ---------------------------------------------------------------- screens

    public static void showAlert(Context context, String msg, Activity activity) {
        new IMSDialog().showDialog(context, activity, -1, msg);
    }

    public static void setupActionBar(Activity activity, Context context) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constant.IMS_COLOR)));
        }
    }

    public static void setupStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.statusBarColor));
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("IMS", text));
        }
    }

    public static void showCallerDetails(Context context, Object activity, CallerDetails callerDetails, MessageDetails messageDetails) {
        new ContactDialog().showDialog(context, activity, callerDetails, messageDetails);
    }

    /**
     * The chat of the message's number: MainActivity shows its "Messages" screen with these extras
     * as the arguments.
     */
    public static Intent viewMessages(Context context, MessageDetails messageDetails, Object activity) {
        return viewMessages(context, messageDetails, activity, null, null, null, null);
    }

    /**
     * The chat, opened to send at once: type is Constant.FORWARD, SHARE or TEXT_SHARE, message the
     * text, frdmessage the forward header and linkMsg the link header (both may be null).
     */
    public static Intent viewMessages(Context context, MessageDetails messageDetails, Object activity, String type, String message, String frdmessage, String linkMsg) {
        String no = getNo(messageDetails);
        if (no == null) {
            return null;
        }
        String name = messageDetails.getCallerName();
        if (name == null || "".equals(name)) {
            name = transformName(no);
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("callerPhoneNo", no);
        intent.putExtra("callerName", name);
        intent.putExtra("callerType", messageDetails.getCallerType());
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        intent.putExtra("frdmessage", frdmessage);
        intent.putExtra("linkMsg", linkMsg);
        return intent;
    }

    /**
     * The conversation number of a message, else its caller's number; null when it has neither.
     */
    private static String getNo(MessageDetails messageDetails) {
        if (messageDetails.getNo() != null && !"".equals(messageDetails.getNo())) {
            return messageDetails.getNo();
        }
        if (messageDetails.getCallerPhoneNo() != null && !"".equals(messageDetails.getCallerPhoneNo())) {
            return messageDetails.getCallerPhoneNo();
        }
        return null;
    }

    /**
     * The details screen of a caller or group; without caller details, of the given number as an
     * unsaved caller.
     */
    public static Intent addCaller(Context context, CallerDetails callerDetails, Object activity, String name) {
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (callerDetails != null) {
            intent.putExtra("callerPhoneNo", callerDetails.getCallerPhoneNo());
            intent.putExtra("callerId", callerDetails.getCallerId());
        } else {
            intent.putExtra("callerPhoneNo", name);
            intent.putExtra("callerId", -1L);
        }
        intent.putExtra("source", activity.getClass().getName());
        return intent;
    }

    public static Intent addCaller2(Context context, MessageDetails messageDetails, Object activity) {
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("callerPhoneNo", getNo(messageDetails));
        intent.putExtra("callerId", messageDetails.getCallerId());
        intent.putExtra("source", activity.getClass().getName());
        return intent;
    }

    /**
     * The contact editor for a new caller, with the number filled in.
     */
    public static Intent addNewCaller(Context context, Object activity, String phoneNo) {
        Intent intent = new Intent(context, CreateCallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("source", activity.getClass().getName());
        intent.putExtra("callerId", -1L);
        intent.putExtra("callerPhoneNo", phoneNo);
        intent.putExtra("callerName", "");
        intent.putExtra("type", "");
        intent.putExtra("subType", "");
        intent.putExtra("country", "");
        intent.putExtra("location", "");
        intent.putExtra("update", false);
        return intent;
    }

    /**
     * The group editor: a new group without details, else an update of the given group.
     */
    public static Intent addGroup(Context context, CallerDetails group, Object activity) {
        Intent intent = new Intent(context, CreateGroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("source", activity.getClass().getName());
        if (group != null) {
            intent.putExtra("callerPhoneNo", group.getCallerPhoneNo());
            intent.putExtra("callerName", group.getCallerName());
            intent.putExtra("callerId", group.getCallerId());
            intent.putExtra("update", true);
        } else {
            intent.putExtra("callerPhoneNo", "");
            intent.putExtra("callerName", "");
            intent.putExtra("callerId", -1L);
            intent.putExtra("update", false);
        }
        return intent;
    }

    // ---------------------------------------------------------------- device address book

    /**
     * The address-book contact of a number, or null when there is none (or no permission).
     */
    public static ContactDetails getContactDisplayNameByNumber(Context context, String number) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.PHOTO_ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContactDetails contactDetails = new ContactDetails();
                contactDetails.setContactPhotoId(cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID)));
                return contactDetails;
            }
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "contact lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The contact photo of the given photo row, or null.
     */
    public static Bitmap queryContactImage(Context context, long photoId) {
        if (photoId <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + "=?", new String[]{String.valueOf(photoId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] photo = cursor.getBlob(0);
                if (photo != null) {
                    return BitmapFactory.decodeByteArray(photo, 0, photo.length);
                }
            }
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "contact photo failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- background work

    /**
     * Asks IMSMessageService to sync contacts and exchange messages; returns at once.
     */
    public static void syncAll(Context context) {
        startMessageService(context, "AUTO_SYNC_DATA");
    }

    /**
     * Asks IMSMessageService to send the pending messages; returns at once.
     */
    public static void sendMsg(Context context) {
        startMessageService(context, "AUTO_PUSH_DATA");
    }

    private static void startMessageService(Context context, String request) {
        try {
            Intent intent = new Intent(context, IMSMessageService.class);
            intent.putExtra(IMSMessageService.REQUEST_STRING, request);
            context.startService(intent);
        } catch (Exception e) {
            // The rows stay pending and go with the next sync.
            if (DEBUG) Log.e("Util", "start " + request + " failed", e);
        }
    }

    // ---------------------------------------------------------------- server calls

    /**
     * One parameter encrypted for the page: the key is the page name (doubled when shorter than
     * 16 characters) and the IV seed the version code joined to it. The first parameter of a
     * request passes reset, which renews the cipher for this page.
     */
    private static String encryptParam(String value, String page, boolean reset) {
        String key = page.length() < 16 ? page + page : page;
        return SecurityUtil.nLabsEncrypt(value == null ? "" : value, key, VERSION_CODE_INT + key, reset);
    }

    /**
     * A request that starts with the account: "imsNo" and "password".
     */
    private static HashMap<String, String> accountParams(String page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("imsNo", encryptParam(getIMSNo(), page, true));
        params.put("password", encryptParam(imsPassword, page, false));
        return params;
    }

    /**
     * First step of registration. The reply is CREATE for a new number, or contains VALIDATE (and
     * VALIDATE#PHONE#<number to call> in missed-call mode) for a known one.
     */
    public static String initialize(Context context, String countryCode, String mobileNo, String activationCode, String deviceId, String simSerialNumber) {
        try {
            String page = Constant.APPS_INITIALIZE_PAGE;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("countryCode", encryptParam(countryCode, page, true));
            params.put("mobileNo", encryptParam(mobileNo, page, false));
            params.put("activationCode", encryptParam(activationCode, page, false));
            params.put("deviceId", encryptParam(deviceId, page, false));
            params.put("simSerialNumber", encryptParam(simSerialNumber, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to connect (Error)";
        }
    }

    /**
     * Asks the server to send the code for a new profile; the reply starts with SUCCESS (or
     * SUCCESS#PHONE#<number to call>).
     */
    public static String inviteUser(Context context, String mobileNo, String code, String countryCode) {
        try {
            String page = Constant.APPS_INVITE_USER;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobileNo", encryptParam(mobileNo, page, true));
            params.put("code", encryptParam(code, page, false));
            params.put("countryCode", encryptParam(countryCode, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to connect (Error)";
        }
    }

    /**
     * Activates the number with the code. A new key pair is made here and its public half sent,
     * so peers can encrypt to this account. Success is "#imsNo~dob~key~name~welcome~backupKey";
     * never null.
     */
    public static String activateMobileNo(Context context, String countryCode, String mobileNo, String activationCode, String name,
                                          String dateOfBirth, String sixDigitNo, String subscriberId, String simOperator,
                                          String simOperatorName, String simSerialNumber, String deviceId, String action, String profilePic) {
        try {
            SecurityUtil.generateKey();
            String page = Constant.APPS_REGISTRATION_PAGE;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("countryCode", encryptParam(countryCode, page, true));
            params.put("mobileNo", encryptParam(mobileNo, page, false));
            params.put("activationCode", encryptParam(activationCode, page, false));
            params.put("name", encryptParam(name, page, false));
            params.put("dateOfBirth", encryptParam(dateOfBirth, page, false));
            params.put("sixDigitNo", encryptParam(sixDigitNo, page, false));
            params.put("subscriberId", encryptParam(subscriberId, page, false));
            params.put("simOperator", encryptParam(simOperator, page, false));
            params.put("simOperatorName", encryptParam(simOperatorName, page, false));
            params.put("simSerialNumber", encryptParam(simSerialNumber, page, false));
            params.put("deviceId", encryptParam(deviceId, page, false));
            params.put("action", encryptParam(action, page, false));
            params.put("profilePic", encryptParam(profilePic, page, false));
            params.put("publicKey", encryptParam(imsPublicKey, page, false));
            params.put("appVersion", encryptParam(VERSION_CODE, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to activate (Error)";
        }
    }

    /**
     * Deactivates the account on the server; PDS on success.
     */
    public static String deactivateMobileNo(Context context, String countryCode, String mobileNo, String deviceId, String simSerialNumber) {
        return closeAccount(context, countryCode, mobileNo, deviceId, simSerialNumber, Constant.DEACTIVATE);
    }

    /**
     * Signs this device out on the server; SOS on success.
     */
    public static String signOutProfile(Context context, String countryCode, String mobileNo, String deviceId, String simSerialNumber) {
        return closeAccount(context, countryCode, mobileNo, deviceId, simSerialNumber, Constant.SIGNOUT);
    }

    private static String closeAccount(Context context, String countryCode, String mobileNo, String deviceId, String simSerialNumber, String action) {
        try {
            String page = Constant.APPS_REGISTRATION_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("countryCode", encryptParam(countryCode, page, false));
            params.put("mobileNo", encryptParam(mobileNo, page, false));
            params.put("deviceId", encryptParam(deviceId, page, false));
            params.put("simSerialNumber", encryptParam(simSerialNumber, page, false));
            params.put("action", encryptParam(action, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to update (Error)";
        }
    }

    /**
     * Sends the profile: the picture's download URL (or NOCHANGE), the status and the name; UHS on
     * success.
     */
    public static String updateProfile(Context context, String picture, String status, String name) {
        try {
            String page = Constant.APPS_UPDATE_PROFILE_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("picture", encryptParam(picture, page, false));
            params.put("status", encryptParam(status, page, false));
            params.put("name", encryptParam(name, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to update (Error)";
        }
    }

    /**
     * Sends with whom the profile is shared, each "true" or "false"; PUHS on success.
     */
    public static String updatePrivacy(Context context, String family, String relative, String friend, String office, String neighbour) {
        try {
            String page = Constant.APPS_UPDATE_L_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("family", encryptParam(family, page, false));
            params.put("relative", encryptParam(relative, page, false));
            params.put("friend", encryptParam(friend, page, false));
            params.put("office", encryptParam(office, page, false));
            params.put("neighbour", encryptParam(neighbour, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to update (Error)";
        }
    }

    /**
     * Blocks ("BL") or unblocks ("UB") a caller; UHS on success.
     */
    public static String updateContact(Context context, String blockStatus, String callerPhoneNo) {
        try {
            String page = Constant.APPS_UPDATE_CONTACT_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("blockStatus", encryptParam(blockStatus, page, false));
            params.put("callerPhoneNo", encryptParam(callerPhoneNo, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to update (Error)";
        }
    }

    /**
     * Creates ("A") or updates ("U") a group; "GHBC~<group number>" on success.
     */
    public static String createGroup(Context context, String groupNo, String groupName, String syncAction, String groupInfo, String subType, String publicKey) {
        try {
            String page = Constant.APPS_SYNC_CREATE_GROUP_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("groupNo", encryptParam(groupNo, page, false));
            params.put("groupName", encryptParam(groupName, page, false));
            params.put("syncAction", encryptParam(syncAction, page, false));
            params.put("groupInfo", encryptParam(groupInfo, page, false));
            params.put("subType", encryptParam(subType, page, false));
            params.put("publicKey", encryptParam(publicKey, page, false));
            params.put("appVersion", encryptParam(VERSION_CODE, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "UNABLE_TO_DO_ERROR";
        }
    }

    /**
     * Which of the numbers ("^" between them) belong to users: "phone~#imsNo^..." or NCF.
     */
    public static String SyncContact(Context context, String numbers) {
        try {
            String page = Constant.APPS_FIND_IMS_CONTACTS_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("numbers", encryptParam(numbers, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to sync (Error)";
        }
    }

    /**
     * Records an invitation with its code; IHBS on success. Never null: other replies are shown.
     */
    public static String invite(Context context, String myFullNo, String inviteeNo, String activationCode) {
        try {
            String page = Constant.APPS_INVITATION_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("myNo", encryptParam(myFullNo, page, false));
            params.put("inviteeNo", encryptParam(inviteeNo, page, false));
            params.put("activationCode", encryptParam(activationCode, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to invite (Error)";
        }
    }

    /**
     * A caller's profile "md5(no)~*~PIC~*~status~*~name~*~appVersion~*~publicKey", or null.
     */
    public static String getContactUpdate(Context context, String callerNo) {
        try {
            String page = Constant.APPS_GET_CONTACT_DTLS_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("callerNo", encryptParam(callerNo, page, false));
            String response = ConnectionUtil.postData(context, page, params);
            if ("".equals(response.trim()) || "Unable to connect".equals(response)) {
                return null;
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The host that answers the address question of a call, or NOT_FOUND.
     */
    public static String getHostDtls(Context context) {
        try {
            String page = Constant.APPS_GET_DTLS_PAGE;
            HashMap<String, String> params = accountParams(page);
            String response = ConnectionUtil.postData(context, page, params);
            if ("".equals(response.trim()) || "Unable to connect".equals(response)) {
                return "NOT_FOUND";
            }
            return response.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "NOT_FOUND";
        }
    }

    /**
     * The port that answers the address question on the getHostDtls host: the property
     * Constant.CALL_PORT, else 443.
     */
    public static int getCallPort(Context context) {
        String port = new DatabaseHelper(context).getPropertyValue(Constant.CALL_PORT);
        return port != null ? Integer.parseInt(port) : 443;
    }

    /**
     * Registers the instance id and token; IHUS on success.
     */
    public static String updateInstance(Context context, String instanceId, String instanceToken) {
        try {
            String page = Constant.APPS_SYNC_INSTANCE_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("instanceId", encryptParam(instanceId, page, false));
            params.put("instanceToken", encryptParam(instanceToken, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to update (Error)";
        }
    }

    /**
     * The media of a received message as URL-safe Base64.
     */
    public static String getPicMessage(Context context, String serverMessageId) {
        try {
            String page = Constant.APPS_GET_IMAGE_MESSAGE_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("serverMessageId", encryptParam(serverMessageId, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to send (Error)";
        }
    }

    /**
     * Sends a media message whose content is already stored under mediaKey (the md5 of its
     * Base64); "MHBS~<server id>" on success, MKNF when the server does not know the media.
     */
    public static String sendPicMessage(Context context, String toNo, String message, String extension, String thumbnail, String mediaKey, String size, String header) {
        try {
            String page = Constant.APPS_SEND_IMAGE_MESSAGE_PAGE;
            HashMap<String, String> params = accountParams(page);
            params.put("toNo", encryptParam(toNo, page, false));
            params.put("message", encryptParam(message, page, false));
            params.put("extension", encryptParam(extension, page, false));
            params.put("thumbnail", encryptParam(thumbnail, page, false));
            params.put("mediaKey", encryptParam(mediaKey, page, false));
            params.put("size", encryptParam(size, page, false));
            params.put("header", encryptParam(header, page, false));
            return ConnectionUtil.postData(context, page, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unable to send (Error)";
        }
    }

    // ---------------------------------------------------------------- link preview

    /**
     * Reads the page and returns its host, title and description (the og: values, else the title
     * element and the description meta), or null when the page cannot be read. The title is ""
     * rather than null.
     */
    public static LinkDetails getLinkDetails(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "text/html");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String charset = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null && contentType.toLowerCase().indexOf("charset=") != -1) {
                charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].replace("\"", "").trim();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (page.size() < 512 * 1024 && (read = in.read(buffer)) != -1) {
                page.write(buffer, 0, read);
            }
            in.close();
            String html = page.toString(charset);

            String title = getMetaContent(html, "og:title");
            if (title == null) {
                Matcher matcher = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                title = matcher.find() ? matcher.group(1) : "";
            }
            String description = getMetaContent(html, "og:description");
            if (description == null) {
                description = getMetaContent(html, "description");
            }
            LinkDetails linkDetails = new LinkDetails();
            linkDetails.setLink(link);
            linkDetails.setHost(connection.getURL().getHost());
            linkDetails.setTitle(title.replaceAll("\\s+", " ").trim());
            linkDetails.setDescription(description == null ? "" : description.replaceAll("\\s+", " ").trim());
            return linkDetails;
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "link preview failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The content of the first meta tag whose property or name is the given one, or null.
     */
    private static String getMetaContent(String html, String name) {
        Matcher tags = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        Pattern attribute = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
        while (tags.find()) {
            Matcher attributes = attribute.matcher(tags.group());
            String key = null;
            String content = null;
            while (attributes.find()) {
                String attributeName = attributes.group(1).toLowerCase();
                String value = attributes.group(2);
                if (value.startsWith("\"") || value.startsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                if ("property".equals(attributeName) || "name".equals(attributeName)) {
                    key = value;
                } else if ("content".equals(attributeName)) {
                    content = value;
                }
            }
            if (name.equalsIgnoreCase(key) && content != null) {
                return content;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- folders and files

    /**
     * Makes the media folders (each with its Sent folder), the profile picture folder and the
     * backup folder; safe to call again.
     */
    public static void createFolderStructure(Context context) {
        String[] mediaFolders = {IMAGE_PATH, VIDEO_PATH, AUDIO_PATH, DOC_PATH};
        try {
            for (String folder : mediaFolders) {
                new File(folder + "Sent/").mkdirs();
            }
            new File(PROFILE_PIC_PATH).mkdirs();
            new File(BACKUP_PATH).mkdirs();
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "folders not made", e);
        }
    }

    /**
     * Removes the empty files a failed copy or download leaves in the media folders.
     */
    public static void clearTrash() {
        String[] mediaFolders = {IMAGE_PATH, VIDEO_PATH, AUDIO_PATH, DOC_PATH};
        try {
            for (String folder : mediaFolders) {
                for (String path : new String[]{folder, folder + "Sent/"}) {
                    File[] files = new File(path).listFiles();
                    if (files == null) {
                        continue;
                    }
                    for (File file : files) {
                        if (file.isFile() && file.length() == 0) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "trash not cleared", e);
        }
    }

    public static Uri getUriFromFile(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * The file behind a picked content: its own path when it is readable, else a copy in the
     * cache folder under the content's name; null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex != -1) {
                    path = cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "uri query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            if (name == null) {
                name = "IMS-" + getStrSysTime();
            }
            if (name.indexOf('.') == -1) {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                if (extension != null) {
                    name = name + "." + extension;
                }
            }
            File copy = new File(context.getCacheDir(), name.replace("/", "_"));
            writeStream(in, copy);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "uri copy failed", e);
            return null;
        }
    }

    public static void writeStream(InputStream in, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * The whole file as URL-safe Base64, or null when it cannot be read.
     */
    private static String encodeFile(String path) {
        try {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            return Base64.encodeToString(readStream(new FileInputStream(path)), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "file not read " + path, e);
            return null;
        }
    }

    private static String getExtension(String path) {
        if (path == null || path.lastIndexOf('.') == -1) {
            return "";
        }
        return path.toLowerCase().substring(path.lastIndexOf('.') + 1);
    }

    // ---------------------------------------------------------------- media to send

    public static MediaDetails getMediaDetails(Context context, Bitmap bitmap, String path) {
        return getMediaDetails(context, bitmap, path, "");
    }

    /**
     * An image or video to send: the bitmap (the picture, or the video's frame) encoded as the
     * preview, the whole file as URL-safe Base64 message text with its md5 as key, its size in KB
     * and the caption.
     */
    public static MediaDetails getMediaDetails(Context context, Bitmap bitmap, String path, String caption) {
        MediaDetails mediaDetails = new MediaDetails(bitmap);
        String extension = getExtension(path);
        boolean video = "mp4".equals(extension) || "3gp".equals(extension);
        mediaDetails.setVideo(video);
        mediaDetails.setImage(!video);
        mediaDetails.setPicturePath(path);
        mediaDetails.setExtention(extension);
        mediaDetails.setCaption(caption);
        ImageDetails imageDetails = ImageUtil.encodeImage(context, bitmap, path, Constant.IMAGE_SIZE, Constant.IMAGE_SIZE, 50);
        mediaDetails.setImageDetails(imageDetails);

        String content = encodeFile(path);
        if (content == null && !video && bitmap != null) {
            content = ImageUtil.getEncodeImage(bitmap, path);
        }
        mediaDetails.setMessageText(content);
        if (content != null) {
            mediaDetails.setActualImageKey(md5(content));
        }
        if (path != null && new File(path).isFile()) {
            mediaDetails.setSize((int) (new File(path).length() / 1024));
        } else {
            mediaDetails.setSize(imageDetails.getSize());
        }
        return mediaDetails;
    }

    /**
     * An audio ("AUDIO") or document ("DOC") file to send.
     */
    public static MediaDetails getOtherMediaDetails(Context context, String path, String type) {
        MediaDetails mediaDetails = new MediaDetails();
        if ("AUDIO".equals(type)) {
            mediaDetails.setAudio(true);
        } else {
            mediaDetails.setDoc(true);
        }
        mediaDetails.setPicturePath(path);
        mediaDetails.setExtention(getExtension(path));
        mediaDetails.setCaption("");
        String content = encodeFile(path);
        mediaDetails.setMessageText(content);
        if (content != null) {
            mediaDetails.setActualImageKey(md5(content));
        }
        if (path != null && new File(path).isFile()) {
            mediaDetails.setSize((int) (new File(path).length() / 1024));
        }
        return mediaDetails;
    }

    // ---------------------------------------------------------------- downloads

    /**
     * Fetches the media of a received message in the background, stores it in its folder and
     * rewrites the message to point at the file (its header, size and caption kept). The list is
     * refreshed and the progress bar hidden when it is done.
     */
    public static void downloadPicVideoMessage(String serverMessageId, String messageId, String extension, String message,
                                               DatabaseHelper databaseHelper, Object adapter, Context context, ProgressBar progressBar) {
        synchronized (downloads) {
            if (serverMessageId == null || !downloads.add(serverMessageId)) {
                return;
            }
        }
        new MediaDownload(serverMessageId, messageId, extension, message, databaseHelper, adapter, context, progressBar).execute();
    }

    /**
     * The user's own picture, stored as the profile picture property.
     */
    public static void downloadProfilePic(String imsNoWithoutHash, DatabaseHelper databaseHelper) {
        downloadPicture(Constant.PROFILE_STORAGE_PATH + imsNoWithoutHash + ".png", new PictureDownload(databaseHelper, null, null));
    }

    /**
     * A caller's picture: written to the profile picture folder and kept as the caller's
     * thumbnail, which also clears its pending mark.
     */
    public static void downloadProfilePic(String callerPhoneNo, DatabaseHelper databaseHelper, Context context, CallerDetails callerDetails) {
        if (callerPhoneNo == null || callerPhoneNo.length() < 2 || callerDetails == null) {
            return;
        }
        downloadPicture(Constant.PROFILE_STORAGE_PATH + callerPhoneNo.substring(1) + ".png", new PictureDownload(databaseHelper, context, callerDetails));
    }

    public static void downloadOthersProfilePic(String callerPhoneNo, DatabaseHelper databaseHelper, Context context) {
        downloadProfilePic(callerPhoneNo, databaseHelper, context, databaseHelper.getCallerByPhoneNo(callerPhoneNo));
    }

    /**
     * Looks the object up in storage and reads it in the background; a missing object is left
     * alone.
     */
    private static void downloadPicture(String storagePath, final PictureDownload pictureDownload) {
        try {
            StorageUtil.getStorageReference().child(storagePath).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    pictureDownload.execute(uri.toString());
                }
            });
        } catch (Exception e) {
            if (DEBUG) Log.e("Util", "picture " + storagePath, e);
        }
    }

    /**
     * Reads the picture and, for a caller, writes it to the profile picture folder in the
     * background; the database is updated on the main thread when it is done.
     */
    private static class PictureDownload extends AsyncTask<String, Integer, byte[]> {

        private DatabaseHelper databaseHelper;
        private Context context;
        private CallerDetails callerDetails;
        private String thumbnail;

        PictureDownload(DatabaseHelper databaseHelper, Context context, CallerDetails callerDetails) {
            this.databaseHelper = databaseHelper;
            this.context = context;
            this.callerDetails = callerDetails;
        }

        @Override
        protected byte[] doInBackground(String... url) {
            try {
                byte[] picture = readStream(new URL(url[0]).openStream());
                if (callerDetails != null) {
                    String path = PROFILE_PIC_PATH + callerDetails.getCallerPhoneNo().substring(1) + ".jpg";
                    new File(PROFILE_PIC_PATH).mkdirs();
                    OutputStream out = new FileOutputStream(path);
                    out.write(picture);
                    out.flush();
                    out.close();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    if (bitmap != null) {
                        thumbnail = ImageUtil.getEncodedThumbal(context, bitmap, path, 300, 300, "");
                    }
                }
                return picture;
            } catch (Exception e) {
                if (DEBUG) Log.e("Util", "picture not read", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] picture) {
            if (picture == null) {
                return;
            }
            if (callerDetails == null) {
                storeProperty(Constant.PROFILE_PIC, Base64.encodeToString(picture, Base64.URL_SAFE | Base64.NO_WRAP));
                storeProperty(Constant.UPDATED_PROFILE_PIC, "Y");
                return;
            }
            if (thumbnail != null) {
                callerDetails.setCallerPic(thumbnail);
                callerDetails.setCallerPicUpdated("Y");
            } else {
                callerDetails.setCallerPicUpdated("N");
            }
            // "0" clears the pending-picture mark.
            callerDetails.setCallerCountry("0");
            // The service that asked for the picture keeps using its own helper on its thread.
            new DatabaseHelper(context).updatedCallerPic(callerDetails);
        }

        private void storeProperty(String key, String value) {
            if (databaseHelper.getPropertyValue(key) == null) {
                PropertyConfig propertyConfig = new PropertyConfig();
                propertyConfig.setKey(key);
                propertyConfig.setValue(value);
                databaseHelper.createPropertyConfig(propertyConfig);
            } else {
                databaseHelper.updatedPropertyValue(key, value);
            }
        }
    }

    /**
     * Fetches the media into its folder and rewrites the stored message to point at the file (its
     * header, size and caption kept) in the background; on the main thread the list is refreshed.
     */
    private static class MediaDownload extends AsyncTask<String, Integer, String> {

        private String serverMessageId;
        private String messageId;
        private String extension;
        private String message;
        private DatabaseHelper databaseHelper;
        private Object adapter;
        private Context context;
        private ProgressBar progressBar;
        private String tag;

        MediaDownload(String serverMessageId, String messageId, String extension, String message,
                      DatabaseHelper databaseHelper, Object adapter, Context context, ProgressBar progressBar) {
            this.serverMessageId = serverMessageId;
            this.messageId = messageId;
            this.extension = extension;
            this.message = message;
            this.databaseHelper = databaseHelper;
            this.adapter = adapter;
            this.context = context;
            this.progressBar = progressBar;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String media = withoutHeader(message);
                String folder;
                String prefix;
                if (media.startsWith(Constant.VIDEO_HASH)) {
                    tag = Constant.VIDEO_HASH;
                    folder = VIDEO_PATH;
                    prefix = "VID-";
                } else if (media.startsWith(Constant.AUDIO_HASH)) {
                    tag = Constant.AUDIO_HASH;
                    folder = AUDIO_PATH;
                    prefix = "AUD-";
                } else if (media.startsWith(Constant.DOC_HASH)) {
                    tag = Constant.DOC_HASH;
                    folder = DOC_PATH;
                    prefix = "DOC-";
                } else {
                    tag = Constant.IMAGE_HASH;
                    folder = IMAGE_PATH;
                    prefix = "IMG-";
                }
                String fileId = serverMessageId.replace("gr_", "000").replace("_", "0");
                String path = FileUtil.getFile(folder, "-IMS" + fileId + "." + extension);
                if (path == null) {
                    String content = getPicMessage(context, serverMessageId);
                    if (content == null || "".equals(content) || content.startsWith("Unable to")) {
                        return null;
                    }
                    byte[] bytes = Base64.decode(content.trim(), Base64.URL_SAFE);
                    new File(folder).mkdirs();
                    path = folder + prefix + messageId + "-IMS" + fileId + "." + extension;
                    OutputStream out = new FileOutputStream(path);
                    out.write(bytes);
                    out.flush();
                    out.close();
                }
                return store(path);
            } catch (Exception e) {
                if (DEBUG) Log.e("Util", "media " + serverMessageId + " not downloaded", e);
                return null;
            }
        }

        /**
         * Rewrites the stored message to point at the file, with its preview; the new media part,
         * or null when it could not be stored.
         */
        private String store(String path) {
            try {
                MessageDetails stored = databaseHelper.getMessageDetails(Long.valueOf(messageId));
                String text = stored != null && stored.getMessage() != null ? stored.getMessage() : message;
                String media = withoutHeader(text);
                String caption = getField(media, "MSG=");
                String preview;
                String body;
                if (Constant.AUDIO_HASH.equals(tag) || Constant.DOC_HASH.equals(tag)) {
                    preview = extension;
                } else if (Constant.VIDEO_HASH.equals(tag)) {
                    preview = getField(media, "THMB=");
                    if (preview == null) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);
                        preview = ImageUtil.getEncodedThumbal(context, retriever.getFrameAtTime(5000), path + ".jpg", 400, 400, "");
                        retriever.release();
                    }
                } else {
                    preview = ImageUtil.getEncodedThumbal(context, BitmapFactory.decodeFile(path), path, 300, 300, "");
                }
                body = tag + path + "#EXT=" + extension + "#SIZE=" + (new File(path).length() / 1024) + " KB#MSG="
                        + (caption == null ? "" : caption) + "#" + preview;
                if (stored != null) {
                    // The headers in front of the media part stay as they are.
                    stored.setMessage(text.substring(0, text.length() - media.length()) + body);
                    databaseHelper.updateMessage(stored);
                }
                return body;
            } catch (Exception e) {
                if (DEBUG) Log.e("Util", "media " + serverMessageId + " not stored", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            synchronized (downloads) {
                downloads.remove(serverMessageId);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (body == null) {
                return;
            }
            if (adapter instanceof BaseAdapter) {
                BaseAdapter listAdapter = (BaseAdapter) adapter;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    Object item = listAdapter.getItem(i);
                    if (item instanceof MessageDetails && String.valueOf(((MessageDetails) item).getMessageId()).equals(messageId)) {
                        ((MessageDetails) item).setMessage(body);
                        ((MessageDetails) item).setInProgress(false);
                    }
                }
                listAdapter.notifyDataSetChanged();
            } else {
                // Without the adapter, the chat screen reloads its rows from the database.
                Intent intent = new Intent("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage(context.getPackageName());
                intent.putExtra(IMSMessageService.PUSH_RESPONSE_STRING, Constant.MESSAGE_RECEIVED);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * The message without the headers checkHeader splits off.
     */
    private static String withoutHeader(String text) {
        MessageDetails parsed = new MessageDetails();
        parsed.setMessage(text);
        checkHeader(parsed);
        return parsed.getMessage();
    }

    /**
     * The value after key up to the next "#", or null when the key is absent.
     */
    private static String getField(String text, String key) {
        int start = text.indexOf(key);
        if (start == -1) {
            return null;
        }
        start += key.length();
        int end = text.indexOf("#", start);
        return end == -1 ? text.substring(start) : text.substring(start, end);
    }
}
