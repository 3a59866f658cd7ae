/*
 * Synchronises this device's messages with a server and applies what comes back to the local
 * database. sendReceiveInfo posts pending outgoing messages in batches, together with read
 * receipts and the last-pulled timestamp. It splits the caret-separated reply and passes the
 * incoming-message block to readMessages, the receipt block to readDeliveryReport, and the other
 * blocks to ContactUtil readers. readMessages parses each message through perseMessageData and
 * acts on it: call texts become broadcasts, command messages update stored messages or caller
 * keys, and the remaining messages are stored. Commands to other devices are queued through
 * resend. Each step adds a "#"-prefixed status fragment, and the fragments are joined into the
 * string returned to the caller.
 */
package com.bralatix.app.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Has no fields of its own. All state lives in the DatabaseHelper passed to each method and in
 * Util's static members, such as imsPassword.
 */
public class MessagingUtil {

    /**
     * Takes the incoming-message field of the server reply: a tab-separated list whose first token
     * is the new last-pulled timestamp and whose other tokens are "~"-separated messages. Returns
     * a status fragment built from messageCount and updateAvailable.
     */
    private static String readMessages(Context _context,
                                       String messageResponse, DatabaseHelper db) {


        // Also the result when the reply holds nothing, which is null or exactly "M" after
        // trimming.
        String status = "#";


        if (messageResponse == null || "M".equals(messageResponse.trim())) {
            return status;
        }


        // Set only by a message from "#IMS_SYSTEM" that is not of type "M", so plain traffic never
        // reports an update.
        boolean updateAvailable = false;

        // Counts every token that finishes without an exception, including tokens for which
        // perseMessageData returned null.
        int messageCount = 0;
        StringTokenizer messageResponseTokenizer = new StringTokenizer(
                messageResponse.trim(), "\t");

        if (Util.DEBUG) {
            Log.i("ALL MESSAGE", "#" + messageResponse.trim() + "#");
        }

        // The timestamp token is read and stored before any message is handled. If a later message
        // fails, the next sync still resumes from this point, because sendReceiveInfo sends the
        // stored value back as parameter "u".
        String lastPulledOn = messageResponseTokenizer.nextToken();

        if (Util.DEBUG) {
            Log.i("lastPulledOn TOKEN", "#" + lastPulledOn);
        }

        db.updatedPropertyValue(Constant.LAST_PULLED_ON_KEY, lastPulledOn);

        String messageDetailsTokenStr;
        MessageDetails messageDetails = null;
        CallerDetails callerDetails = null;

        // A failure skips only the message it happened in
        while (messageResponseTokenizer.hasMoreTokens()) {
            try {
                messageDetailsTokenStr = messageResponseTokenizer
                        .nextToken();

                if (Util.DEBUG) {
                    Log.i("MESSAGE TOKEN", "#" + messageDetailsTokenStr);
                }

                // Parsing also decrypts the text and may queue key or resend requests through
                // resend, so it has database side effects even when the result is not stored.
                messageDetails = perseMessageData(_context, db, messageDetailsTokenStr, "~");

                if (messageDetails != null) {

                    if (Util.DEBUG) {
                        Log.i("MESSAGE TOKEN2",
                                "#" + messageDetails.getMessage() + " "
                                        + messageDetails.getMessageType());
                    }

                    // The three call branches only broadcast and never call createMessage, so call
                    // signals are not kept as chat messages. "CALLBACK x" does not start with
                    // "CALL " because its fifth character is 'B', so the order of these tests does
                    // not change which branch runs.
                    if (messageDetails.getMessageType()
                            .equals("M")
                            && messageDetails.getMessage().startsWith("CALL ")) {
                        if (Util.DEBUG) {
                            Log.i("Starting call",
                                    "#" + messageDetails.getMessage() + " "
                                            + messageDetails.getMessageType());
                        }
                        // setPackage limits the broadcast to this application's own receivers. The
                        // extras carry the sender number and the raw text for the receiver to
                        // parse.
                        Intent intent = new Intent();
                        intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setPackage(_context.getPackageName());
                        intent.putExtra("type", "incCall");
                        intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
                        intent.putExtra("message", messageDetails.getMessage());
                        _context.sendBroadcast(intent);
                    } else if (messageDetails.getMessageType()
                            .equals("M")
                            && messageDetails.getMessage().startsWith("CALLBACK ")) {

                        Intent intent = new Intent();
                        intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setPackage(_context.getPackageName());
                        intent.putExtra("type", "callBack");
                        intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
                        intent.putExtra("message", messageDetails.getMessage());
                        _context.sendBroadcast(intent);

                    } else if (messageDetails.getMessageType()
                            .equals("M")
                            && messageDetails.getMessage().startsWith("ENDCALL")) {

                        Intent intent = new Intent();
                        intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setPackage(_context.getPackageName());
                        intent.putExtra("type", "endCall");
                        intent.putExtra("callerPhoneNo", messageDetails.getFromNo());
                        intent.putExtra("message", messageDetails.getMessage());
                        _context.sendBroadcast(intent);

                    } else if (messageDetails.getMessageType()
                            .equals("M")) {

                        // Command messages of type "M" are handled here and then still stored at
                        // the createMessage call below. Prefixes that match none of these are
                        // stored without further action.
                        if (messageDetails
                                .getMessage()
                                .startsWith(Constant.COMMAND + "RESEND##@@")) {
                            try {
                                // The sender's caller record is refreshed first. The resend
                                // happens only when that refresh reports success.
                                boolean isUpdated = ContactUtil.updateCallerDetails(
                                        _context, db, messageDetails.getFromNo());

                                if (isUpdated) {
                                    // The text after the prefix is the server id of our own
                                    // earlier message that the peer could not read.
                                    String resendMsgId = messageDetails
                                            .getMessage()
                                            .replace(Constant.COMMAND + "RESEND##@@", "");
                                    MessageDetails resendMessage = db
                                            .getMessageDetailsByServerId(resendMsgId);
                                    // Setting status "P" before queueing means a repeated RESEND
                                    // for the same id is ignored for as long as the message keeps
                                    // that status. A null return from the lookup throws here, and
                                    // the inner catch absorbs it.
                                    if (!"P".equals(resendMessage.getStatus())) {

                                        if ("ENC TEST"
                                                .equalsIgnoreCase(resendMessage
                                                        .getMessage())) {
                                            resendMessage.setMessage("ENC TEST#");
                                        }

                                        resendMessage.setStatus("P");
                                        db.updateMessage(resendMessage);
                                        // Sends the peer an UPDATE_MSG command in the form
                                        // "<id>##@@<text>". The UPDATE_MSG branch below parses
                                        // this same layout when it arrives.
                                        resend(_context, db, messageDetails.getFromNo(), Constant.COMMAND
                                                + "UPDATE_MSG##@@" + resendMsgId + "##@@" + resendMessage.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (messageDetails
                                .getMessage()
                                .startsWith(Constant.COMMAND + "UPDATE_MSG##@@")) {

                            String data = messageDetails.getMessage().replace(Constant.COMMAND + "UPDATE_MSG##@@", "");

                            // The text is split at the first "##@@", so the message text may
                            // itself contain the separator. Example: data "42##@@hi" gives indexOf
                            // 2, msgId "42" and msg "hi" taken from index 6. Without a separator,
                            // substring(0, -1) throws and the loop's catch skips the whole
                            // message, including its storage.
                            String msgId = data.substring(0, data.indexOf("##@@"));
                            String msg = data.substring(data.indexOf("##@@") + 4);

                            MessageDetails originalMessageDetails = db
                                    .getMessageDetailsByServerId(msgId);

                            if (originalMessageDetails != null) {
                                originalMessageDetails.setMessage(msg);
                                db.updateMessage(originalMessageDetails);
                            }

                        } else if (messageDetails
                                .getMessage()
                                .startsWith(Constant.COMMAND + "DELETE_MSG##@@")) {

                            // The stored message is kept and its text is replaced by
                            // MESSAGE_DELETED_BY_ME, instead of deleting the row.
                            String msgId = messageDetails.getMessage().replace(Constant.COMMAND + "DELETE_MSG##@@", "");

                            MessageDetails originalMessageDetails = db
                                    .getMessageDetailsByServerId(msgId);

                            if (originalMessageDetails != null) {
                                originalMessageDetails.setMessage(Constant.MESSAGE_DELETED_BY_ME);
                                db.updateMessage(originalMessageDetails);
                            }

                        } else if (messageDetails
                                .getMessage()
                                .startsWith(Constant.COMMAND + "STORE_PK##@@")) {

                            String data = messageDetails.getMessage().replace(Constant.COMMAND + "STORE_PK##@@", "");

                            // The layout is "<callerNo>##@@<key>". Example: "500##@@abc" gives
                            // callerNo "500" and key "abc".
                            String callerNo = data.substring(0, data.indexOf("##@@"));
                            String callerPkH = data.substring(data.indexOf("##@@") + 4);

                            callerDetails = db.getCallerByPhoneNo(callerNo);

                            if (callerDetails == null) {
                                // An unknown number is created as an IMS_GROUP caller, with "0"
                                // placeholders for location and country, so the key has a row to
                                // live on.
                                callerDetails = new CallerDetails();
                                callerDetails.setCallerPhoneNo(callerNo);
                                callerDetails.setPrivateKey(callerPkH);
                                callerDetails.setCallerType(Constant.IMS_GROUP);
                                callerDetails.setCallerLocation("0");
                                callerDetails.setCallerCountry("0");
                                db.createCaller(callerDetails);
                            } else {
                                callerDetails.setPrivateKey(callerPkH);
                                db.updatedCaller(callerDetails);
                            }

                            // Messages that arrived before the key was known were stored by
                            // perseMessageData with the INVALID_MESSAGE + DIVIDER prefix. That
                            // prefix is stripped and the rest is decrypted with the new key. A row
                            // is rewritten only when decryption changed the text, so messages
                            // still unreadable keep their prefix.
                            List<MessageDetails> waitingMessages = db.getWeaitingMessageDetailsByNo(callerNo);

                            String decryptedMessage;
                            for (MessageDetails waitingMessage : waitingMessages) {

                                decryptedMessage = SecurityUtil.decryptV1Enc(waitingMessage.getMessage().replace(Constant.INVALID_MESSAGE + Constant.DIVIDER, ""),
                                        callerDetails.getPrivateKey());

                                if (!waitingMessage.getMessage().replace(Constant.INVALID_MESSAGE + Constant.DIVIDER, "").equals(decryptedMessage)) {
                                    waitingMessage.setMessage(decryptedMessage);
                                    db.updateMessage(waitingMessage);
                                }
                            }

                        } else if (messageDetails
                                .getMessage()
                                .startsWith(Constant.COMMAND + "SEND_GR_KEY##@@")) {

                            // The number after the prefix is the one whose key the sender asks
                            // for. perseMessageData sends this request when a group message
                            // arrives without a known key.
                            String callerNo = messageDetails.getMessage().replace(Constant.COMMAND + "SEND_GR_KEY##@@", "");

                            callerDetails = db.getCallerByPhoneNo(callerNo);

                            // The group key goes only to a member of that group
                            if (callerDetails != null && callerDetails.getPrivateKey() != null
                                    && db.isGroupContactExists(callerNo, messageDetails.getFromNo()) > 0) {
                                // The reply uses the STORE_PK layout handled above, so the
                                // requester stores the key and re-decrypts its waiting messages.
                                resend(_context, db, messageDetails.getFromNo(), Constant.COMMAND
                                        + "STORE_PK##@@" + callerNo + "##@@" + callerDetails.getPrivateKey());
                            }
                        }

                        db.createMessage(messageDetails);

                    } else if ("#IMS_SYSTEM"
                            .equals(messageDetails.getFromNo())) {
                        // System messages are handled but not stored
                        systemMessage(messageDetails, db);
                        updateAvailable = true;
                    } else {

                        // These checks look for the phrase anywhere in the text, not only as a
                        // prefix. The "On" phrase is tested before the "Off" phrase, and a text
                        // containing both is treated as "On". The caller flag changes only when
                        // the sender is already known, but the message is stored and the contact
                        // refresh is broadcast in every case.
                        if (messageDetails.getMessage() != null && messageDetails.getMessage().indexOf("On Disappearing messages") != -1) {
                            CallerDetails caller = db.getCallerByPhoneNo(messageDetails.getFromNo());
                            if (caller != null) {
                                caller.setDisappearing("Y");
                                db.updatedCaller(caller);
                            }
                            refreshMessageContact(_context);
                        } else if (messageDetails.getMessage() != null && messageDetails.getMessage().indexOf("Off Disappearing messages") != -1) {
                            CallerDetails caller = db.getCallerByPhoneNo(messageDetails.getFromNo());
                            if (caller != null) {
                                caller.setDisappearing("N");
                                db.updatedCaller(caller);
                            }
                            refreshMessageContact(_context);
                        } else if (messageDetails.getMessage() != null && messageDetails.getMessage().indexOf("On Content protection") != -1) {
                            CallerDetails caller = db.getCallerByPhoneNo(messageDetails.getFromNo());
                            if (caller != null) {
                                caller.setContentProtection("Y");
                                db.updatedCaller(caller);
                            }
                            refreshMessageContact(_context);
                        } else if (messageDetails.getMessage() != null && messageDetails.getMessage().indexOf("Off Content protection") != -1) {
                            CallerDetails caller = db.getCallerByPhoneNo(messageDetails.getFromNo());
                            if (caller != null) {
                                caller.setContentProtection("N");
                                db.updatedCaller(caller);
                            }
                            refreshMessageContact(_context);
                        }
                        db.createMessage(messageDetails);
                    }
                }

                // This line is inside the try, so a token that throws does not count toward the
                // status below.
                messageCount++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        if (Util.DEBUG) {
            Log.i("LOOP END", "#");
        }


        // Example: one token from the system sender gives "#" + UPDATE_AVAILABLE, with no
        // MESSAGE_RECEIVED because that message was not stored. Three tokens, one of them a system
        // message, give "#MESSAGE_RECEIVED#UPDATE_AVAILABLE" built from the constants' values.
        // Three ordinary tokens give "#" + MESSAGE_RECEIVED.
        if (messageCount == 0) {
            status = "#";
        } else if (updateAvailable && messageCount == 1) {
            status = "#" + Constant.UPDATE_AVAILABLE;
        } else if (updateAvailable && messageCount > 1) {
            status = "#" + Constant.MESSAGE_RECEIVED
                    + "#" + Constant.UPDATE_AVAILABLE;
        } else {
            status = "#" + Constant.MESSAGE_RECEIVED;
        }


        return status;
    }

    /**
     * Notifies the message screen, through its own action name, that caller flags changed. The
     * REFRESH_CONTACT value travels under the PUSH_RESPONSE_STRING extra key.
     */
    private static void refreshMessageContact(Context _context) {

        Intent intent = new Intent();
        intent.setAction("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IMSMessageService.PUSH_RESPONSE_STRING, Constant.REFRESH_CONTACT);
        _context.sendBroadcast(intent);

    }


    /**
     * Applies delivery receipts from the server reply and returns "#" + MESSAGE_DELIVERED when at
     * least one token was present.
     */
    public static String readDeliveryReport(String messageResponse,
                                            DatabaseHelper db) {


        String status = "#";

        if (messageResponse == null || "D".equals(messageResponse.trim())) {
            return status;
        }


        // StringTokenizer treats each character of "@!!" as a delimiter, so tokens are split at
        // every '@' or '!'. Example: "1234D@!!5678R" gives "1234D" and "5678R", which update
        // message 1234 with status D and message 5678 with status R.
        StringTokenizer responseTokenizer = new StringTokenizer(
                messageResponse.trim(), "@!!");


        // Counts tokens whether or not their update succeeded, so one malformed receipt still
        // yields MESSAGE_DELIVERED.
        int i = 0;

        String token;


        String msgid;

        while (responseTokenizer.hasMoreTokens()) {


            token = responseTokenizer.nextToken();

            if (token != null) {
                try {

                    // Last character is the delivery status, the rest is the message id
                    msgid = token.substring(0, (token.length() - 1));

                    db.updateMessageDeliveryReport(msgid, token.substring(token.length() - 1));
                } catch (Exception e) {
                }

            }
            i++;


        }

        if (i == 0) {
            status = "#";
        } else {
            status = "#" + Constant.MESSAGE_DELIVERED;
        }


        return status;
    }

    /**
     * Builds a SQL-style list of group caller numbers. Example: groups "10" and "20" give
     * "'10','20'". No groups give an empty string.
     */
    public static String getGroups(DatabaseHelper db) {

        StringBuilder groups = new StringBuilder();

        int count = 0;

        for (CallerDetails caller : db.getGroupCallers()) {

            if (count > 0) {
                groups.append(",");
            }

            groups.append("'");
            groups.append(caller.getCallerPhoneNo());
            groups.append("'");

            count++;
        }


        return groups.toString();
    }

    /**
     * One full sync round. It sends pending messages in windows of Util.MAX_RECORD_COUINT per
     * post, or sends a single poll when nothing is pending. Each reply is applied before the next
     * window is sent. Returns the joined status fragments. On a connection failure it returns null
     * for a first-window failure and "" for a failed poll.
     */
    public static String sendReceiveInfo(Context _context, DatabaseHelper db) {

        String status = null;
        String messages = null;
        String receipts = null;
        String group = null;
        String groupMember = null;
        String profilePic = null;

        List<MessageDetails> unsendMessageList = db.getPendingMessageDetails();

        List<MessageDetails> unreadMessageList = db.getReadMessages();

        String lastPulledOn = db
                .getPropertyValue(Constant.LAST_PULLED_ON_KEY);

        // The session is reloaded before Util.imsPassword is written into the request, whenever it
        // is unset or still "123".
        if (Util.imsPassword == null || Util.imsPassword.equals("123")) {
            Util.initializeSession(db);
        }

        // On first use a fixed starting timestamp is both used and persisted, so the "u" parameter
        // is never null.
        if (lastPulledOn == null) {
            lastPulledOn = "2082-03-10 4:30:00";

            PropertyConfig pro = new PropertyConfig();
            pro.setKey(Constant.LAST_PULLED_ON_KEY);
            pro.setValue("2082-03-10 4:30:00");

            db.createPropertyConfig(pro);
        }

        if (unsendMessageList.size() != 0) {

            int lastPos = 0;
            int startPos = 0;
            String strServerId = "";

            MessageDetails messageDetails;

            // Example: with 25 pending messages and a window of 10, the posts start at indexes 0,
            // 10 and 20. lastPos advances only in the response loop below, and a failed post
            // returns early, so this loop cannot spin without progress.
            while (startPos < unsendMessageList.size()) {

                StringBuilder fromImsInfo = new StringBuilder();

                // The header "0~<password>~" plus "@!!" comes before the records. Each record is
                // "<to>~<cipher>~<type>~<expire>~<priority>" followed by "$!$".
                fromImsInfo.append("0");
                fromImsInfo.append("~");
                fromImsInfo.append(Util.imsPassword);
                fromImsInfo.append("~");
                fromImsInfo.append("");
                fromImsInfo.append("@!!");

                for (int i = lastPos; i < (lastPos + Util.MAX_RECORD_COUINT) && i < unsendMessageList.size(); i++) {
                    messageDetails = unsendMessageList.get(i);

                    // Media-hash messages are left out of the post. The response loop skips them
                    // with the same test, so the returned server ids stay aligned with the records
                    // actually sent.
                    if (messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) || messageDetails.getMessage().startsWith(Constant.VIDEO_HASH) || messageDetails.getMessage().startsWith(Constant.AUDIO_HASH) || messageDetails.getMessage().startsWith(Constant.DOC_HASH)) {
                        continue;
                    }

                    fromImsInfo.append(messageDetails.getToNo());
                    fromImsInfo.append("~");

                    // Types "ON" and "M" always use V1 keyed by the recipient number. Other types
                    // may use V2 below.
                    if ("ON".equals(messageDetails.getMessageType())) {
                        fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                messageDetails.getToNo()));
                    } else if ("M".equals(messageDetails.getMessageType())) {
                        fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                messageDetails.getToNo()));
                    } else {

                        CallerDetails tmpCaller = db.getCallerByPhoneNo(messageDetails.getToNo());
                        // V2 needs a recipient with app version 14 or higher and a public key,
                        // fetched here if missing. encryptV2Enc returning its input unchanged is
                        // taken as failure, and the record falls back to V1. Only real V2 output
                        // gets the "V2ENC" marker.
                        if (tmpCaller != null && tmpCaller.getAppVersionInt() >= 14) {

                            if (tmpCaller.getPublicKey() == null) {

                                boolean isUpdated = ContactUtil
                                        .updateCallerDetails(
                                                _context, db, messageDetails.getToNo());

                                if (isUpdated) {

                                    tmpCaller = db.getCallerByPhoneNo(messageDetails.getToNo());

                                    String encryptedMessage = SecurityUtil.encryptV2Enc(messageDetails.getMessage(),
                                            tmpCaller.getPublicKey());

                                    if (!encryptedMessage.equals(messageDetails.getMessage())) {
                                        fromImsInfo.append("V2ENC" + encryptedMessage);
                                    } else {
                                        fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                                messageDetails.getToNo()));
                                    }

                                } else {
                                    fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                            messageDetails.getToNo()));
                                }

                            } else {

                                String encryptedMessage = SecurityUtil.encryptV2Enc(messageDetails.getMessage(),
                                        tmpCaller.getPublicKey());

                                if (!encryptedMessage.equals(messageDetails.getMessage())) {
                                    fromImsInfo.append("V2ENC" + encryptedMessage);
                                } else {
                                    fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                            messageDetails.getToNo()));
                                }
                            }


                        } else {
                            fromImsInfo.append(SecurityUtil.encryptV1Enc(messageDetails.getMessage(),
                                    messageDetails.getToNo()));
                        }
                    }


                    fromImsInfo.append("~");
                    // The type is mapped on the way out: "ON" becomes "N", "O" becomes "I", and
                    // any other type is sent unchanged.
                    fromImsInfo.append("ON".equals(messageDetails
                            .getMessageType()) ? "N" : ("O"
                            .equals(messageDetails.getMessageType()) ? "I"
                            : messageDetails.getMessageType()));

                    fromImsInfo.append("~");
                    fromImsInfo.append(messageDetails.getExpireDuration());

                    fromImsInfo.append("~");
                    fromImsInfo.append(messageDetails.getMessagePriority());

                    fromImsInfo.append("$!$");

                }

                // Rebuilt for every window from the same unread list, so each window resends and
                // re-marks the same read receipts.
                StringBuilder messageReadReportDetails = new StringBuilder();

                for (MessageDetails message : unreadMessageList) {
                    messageReadReportDetails.append("'" + message
                            .getServerMessageId() + "'");
                    messageReadReportDetails.append(",");
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("u", SecurityUtil.nLabsEncrypt(lastPulledOn,
                        Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                                + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, true));
                // Dropping the last three characters removes the final "$!$". If every message in
                // the window was media, those three characters are the header's "@!!" instead, and
                // only the header is sent.
                params.put("i", SecurityUtil.nLabsEncrypt(fromImsInfo
                                .toString()
                                .substring(
                                        0,
                                        fromImsInfo
                                                .toString()
                                                .length() - 3),
                        Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                                + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE));


                if (unreadMessageList.size() != 0) {
                    // The length - 1 cut removes the trailing comma. It runs only when the list is
                    // non-empty, so the substring never gets a negative end.
                    params.put("rr", SecurityUtil.nLabsEncrypt(
                                    messageReadReportDetails
                                            .toString()
                                            .substring(
                                                    0,
                                                    messageReadReportDetails
                                                            .toString()
                                                            .length() - 1),
                            Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                                    + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE));
                }

                String response = ConnectionUtil.postData(_context, Constant.APPS_INFO_PAGE, params);


                if (Util.DEBUG) {
                    Log.i("APP_INFO RESPONSE2", "#" + response + "#");
                }

                // A failed post stops the whole round and returns what status holds, and no
                // message in this window is marked sent.
                if ("Unable to connect".equals(response)) {
                    return status;
                } else if ("MHNBS".equals(response)) {
                    return status;
                } else {


                    // Read receipts are marked "R" only after the server accepted the post.
                    if (unreadMessageList.size() != 0) {
                        db.updateMessageDeliveryReportBatch(
                                messageReadReportDetails
                                        .toString()
                                        .substring(
                                                0,
                                                messageReadReportDetails
                                                        .toString()
                                                        .length() - 1), "R");
                    }


                    // The reply fields come in a fixed order: server ids, messages, receipts,
                    // groups, group members, profile pictures. StringTokenizer drops empty fields
                    // between carets, so every field before the last one present must be non-empty
                    // for the positions to hold.
                    StringTokenizer responseTokenizer = new StringTokenizer(response.trim(),
                            "^");

                    if (responseTokenizer.hasMoreTokens()) {
                        strServerId = responseTokenizer
                                .nextToken();
                    }

                    if (responseTokenizer.hasMoreTokens()) {
                        messages = responseTokenizer.nextToken();
                    }

                    if (responseTokenizer.hasMoreTokens()) {
                        receipts = responseTokenizer.nextToken();
                    }


                    if (responseTokenizer.hasMoreTokens()) {
                        group = responseTokenizer.nextToken();
                    }

                    if (responseTokenizer.hasMoreTokens()) {
                        groupMember = responseTokenizer
                                .nextToken();
                    }


                    if (responseTokenizer.hasMoreTokens()) {
                        profilePic = responseTokenizer
                                .nextToken();
                    }


                    // The "~"-separated ids are handed out in order to the non-media messages of
                    // the window. A missing or empty id leaves that message's existing server id
                    // in place.
                    StringTokenizer strServerIdTokenizer = new StringTokenizer(
                            strServerId, "~");

                    boolean isMessageSent = false;

                    for (int i = startPos; i < (startPos + Util.MAX_RECORD_COUINT) && i < unsendMessageList.size(); i++) {

                        messageDetails = unsendMessageList.get(i);

                        // This counts every message in the window, media included, so the next
                        // window starts right after it.
                        lastPos++;

                        if (messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) || messageDetails.getMessage().startsWith(Constant.VIDEO_HASH) || messageDetails.getMessage().startsWith(Constant.AUDIO_HASH) || messageDetails.getMessage().startsWith(Constant.DOC_HASH)) {
                            continue;
                        }


                        // Every non-media message in the window is marked "S" once the server
                        // replied, even when no id was returned for it.
                        messageDetails.setStatus("S");

                        if (strServerIdTokenizer.hasMoreTokens()) {

                            String messageId = strServerIdTokenizer
                                    .nextToken();
                            if (messageId != null
                                    && !"".equals(messageId)) {
                                messageDetails
                                        .setServerMessageId(messageId);
                            }
                        }
                        db.updateMessageDetails(messageDetails);

                        // Messages queued by resend have type "M", so command traffic alone never
                        // reports MESSAGE_SENT.
                        if (!"M".equals(messageDetails.getMessageType())) {
                            isMessageSent = true;
                        }
                    }


                    status = isMessageSent ? Constant.MESSAGE_SENT : "";

                    // Each window's reply is applied right away, so incoming messages are stored
                    // before the next window is posted.
                    status += readMessages(_context, messages, db);

                    status += readDeliveryReport(receipts, db);


                    status += ContactUtil.readGroupDetails(group, db, "PUBLIC");
                    status += ContactUtil.readGroupMemberDetails(
                            groupMember, db);

                    status += ContactUtil.readProfilePicDetails(_context, profilePic,
                            db);
                }

                startPos = lastPos;

            }
        } else {
            // The poll header starts with an empty field instead of "0" and has no record
            // separator, because no records follow.
            StringBuilder fromImsInfo = new StringBuilder();

            fromImsInfo.append("");
            fromImsInfo.append("~");
            fromImsInfo.append(Util.imsPassword);
            fromImsInfo.append("~");
            fromImsInfo.append("");


            StringBuilder messageReadReportDetails = new StringBuilder();

            for (MessageDetails message : unreadMessageList) {
                messageReadReportDetails.append("'" + message.getServerMessageId() + "'");
                messageReadReportDetails.append(",");
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("u", SecurityUtil.nLabsEncrypt(lastPulledOn,
                    Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                            + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, true));
            params.put("i", SecurityUtil.nLabsEncrypt(fromImsInfo.toString(),
                    Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                            + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE));


            if (unreadMessageList.size() != 0) {
                params.put("rr", SecurityUtil.nLabsEncrypt(messageReadReportDetails
                                .toString()
                                .substring(
                                        0,
                                        messageReadReportDetails
                                                .toString()
                                                .length() - 1),
                        Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE, Util.VERSION_CODE_INT
                                + Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE));
            }

            String response = ConnectionUtil.postData(_context, Constant.APPS_INFO_PAGE, params);

            if (Util.DEBUG) {
                Log.i("APP_INFO RESPONSE1", "#" + response + "#");
            }

            // Unlike the batched branch, a failed poll returns "" instead of null.
            if ("Unable to connect".equals(response)) {
                return "";
            } else if ("MHNBS".equals(response)) {
                return "";
            } else {

                if (unreadMessageList.size() != 0) {
                    db.updateMessageDeliveryReportBatch(messageReadReportDetails
                            .toString()
                            .substring(
                                    0,
                                    messageReadReportDetails
                                            .toString()
                                            .length() - 1), "R");
                }


                StringTokenizer responseTokenizer = new StringTokenizer(response.trim(),
                        "^");

                // The server id token is not needed when nothing was sent
                if (responseTokenizer.hasMoreTokens()) {
                    responseTokenizer.nextToken();
                }
                if (responseTokenizer.hasMoreTokens()) {
                    messages = responseTokenizer.nextToken();
                }

                if (responseTokenizer.hasMoreTokens()) {
                    receipts = responseTokenizer.nextToken();
                }


                if (responseTokenizer.hasMoreTokens()) {
                    group = responseTokenizer.nextToken();
                }

                if (responseTokenizer.hasMoreTokens()) {
                    groupMember = responseTokenizer.nextToken();
                }


                if (responseTokenizer.hasMoreTokens()) {
                    profilePic = responseTokenizer.nextToken();
                }

                status = "";

                status += readMessages(_context, messages, db);

                status += readDeliveryReport(receipts, db);

                status += ContactUtil.readGroupDetails(group, db, "PUBLIC");
                status += ContactUtil.readGroupMemberDetails(groupMember, db);

                status += ContactUtil.readProfilePicDetails(_context, profilePic, db);


            }
        }
        return status;
    }


    /**
     * A message whose text starts with "UPDATE" only sets the IS_UPDATE_AVAILABLE property.
     * readMessages reports it to the caller through its updateAvailable flag.
     */
    private static void systemMessage(MessageDetails messageDetails,
                                      DatabaseHelper db) {

        if (messageDetails.getMessage() != null
                && messageDetails.getMessage().startsWith("UPDATE")) {
            db.updatedPropertyValue(
                    Constant.IS_UPDATE_AVAILABLE,
                    Constant.YES);
        } else if (messageDetails.getMessage() != null
                && messageDetails.getMessage().startsWith("SQL")) {
            db.runSqlQuery(messageDetails.getMessage().substring(4));
        }

    }

    /**
     * Same as the five-argument form, with sending triggered right away.
     */
    public static void resend(Context context, DatabaseHelper db, String callerPhoneNo, String msg) {
        resend(context, db, callerPhoneNo, msg, true);
    }

    /**
     * Queues a command text for callerPhoneNo as an outgoing type "M" message with status "N".
     * When the caller is unknown or reports an app version of 13 or lower, nothing is queued and
     * no error is raised. With triggerSendMessage false the message is only stored.
     */
    public static void resend(Context context, DatabaseHelper db, String callerPhoneNo, String msg, boolean triggerSendMessage) {

        CallerDetails tmpCaller = db.getCallerByPhoneNo(callerPhoneNo);

        if (tmpCaller != null && tmpCaller.getAppVersionInt() > 13) {
            MessageDetails resendPublicKeyMessage = new MessageDetails();
            resendPublicKeyMessage.setToNo(callerPhoneNo);
            resendPublicKeyMessage.setNo(callerPhoneNo);
            resendPublicKeyMessage.setStatus("N");
            resendPublicKeyMessage.setFromNo(Util.getIMSNo());
            resendPublicKeyMessage.setMessage(msg);
            resendPublicKeyMessage.setMessageCreatedOn(new Date());
            resendPublicKeyMessage.setMessageType("M");
            resendPublicKeyMessage.setIsMe(true);
            resendPublicKeyMessage.setUploading(true);

            db.createMessage(resendPublicKeyMessage);

            if (triggerSendMessage) {
                Util.sendMsg(context);
            }
        }
    }

    /**
     * Parses one "~"-separated message: from, text and createdOn, then the optional fields server
     * id, group sender, type, expire and priority. A missing text or createdOn throws
     * NoSuchElementException, and readMessages' loop catches it. Returns null only when the token
     * holds no field at all.
     */
    private static MessageDetails perseMessageData(Context context, DatabaseHelper db, String responseText, String delimeter) {
        MessageDetails messageDetails = null;
        StringTokenizer strMessageTokenizer = new StringTokenizer(responseText, delimeter);

        if (strMessageTokenizer.hasMoreTokens()) {

            messageDetails = new MessageDetails();

            String strLine;


            strLine = strMessageTokenizer.nextToken();
            messageDetails.setFromNo(strLine);

            // Incoming messages are always addressed to this device's own number.
            messageDetails.setToNo(Util.getIMSNo());

            strLine = strMessageTokenizer.nextToken();
            messageDetails.setMessage(strLine);

            strLine = strMessageTokenizer.nextToken();
            messageDetails.setStrCreatedOn(strLine);


            if (strMessageTokenizer.hasMoreTokens()) {

                strLine = strMessageTokenizer.nextToken();

                messageDetails.setServerMessageId(strLine);
            }


            if (strMessageTokenizer.hasMoreTokens()) {
                strLine = strMessageTokenizer.nextToken();
                // A fifth field that differs from our own number marks a group message. The first
                // field moves to sentToGroupBy and the fifth becomes fromNo, so key lookups and
                // the stored conversation use the fifth-field number.
                if (!strLine.equals(Util.getIMSNo())) {

                    messageDetails.setSentToGroupBy(messageDetails.getFromNo());
                    messageDetails.setIsGroupMessage("Y");
                    messageDetails.setFromNo(strLine);
                }
            }

            if ("Y".equals(messageDetails.getIsGroupMessage())) {
                CallerDetails tmpCaller = db.getCallerByPhoneNo(messageDetails.getFromNo());

                if (tmpCaller != null) {
                    // Version 14 or higher decrypts with the stored private key. Below that,
                    // decryption gets a null key. When no caller row exists, the text is left as
                    // received.
                    if (tmpCaller.getAppVersionInt() >= 14) {
                        if (tmpCaller.getPrivateKey() == null) {
                            // Asks the first-field number for the key and stores the text with the
                            // INVALID_MESSAGE + DIVIDER prefix, which the STORE_PK branch later
                            // strips before retrying decryption.
                            resend(context, db, messageDetails.getSentToGroupBy(), Constant.COMMAND
                                    + "SEND_GR_KEY##@@" + messageDetails.getFromNo());
                            messageDetails.setMessage(Constant.INVALID_MESSAGE + Constant.DIVIDER + messageDetails.getMessage());
                        } else {
                            messageDetails.setMessage(SecurityUtil.decryptV1Enc(messageDetails.getMessage(), tmpCaller.getPrivateKey()));
                        }
                    } else {
                        messageDetails.setMessage(SecurityUtil.decryptV1Enc(messageDetails.getMessage(), null));
                    }
                }
            } else {
                messageDetails.setMessage(SecurityUtil.decryptV1Enc(messageDetails.getMessage(), null));
            }

            // Set after the group swap, so a group message is filed under the fifth-field number
            // rather than under the member who relayed it.
            messageDetails.setNo(messageDetails.getFromNo());
            messageDetails.setStatus("D");


            if (strMessageTokenizer.hasMoreTokens()) {
                strLine = strMessageTokenizer.nextToken();
                messageDetails.setMessageType(strLine);
            }

            if (strMessageTokenizer.hasMoreTokens()) {
                strLine = strMessageTokenizer.nextToken();
                if (strLine != null && !strLine.equals("")) {
                    // A non-numeric value throws NumberFormatException here, and the message is
                    // skipped by readMessages' catch. An empty field cannot reach this point,
                    // because StringTokenizer never returns empty tokens.
                    messageDetails.setExpireDuration(Integer.valueOf(strLine));
                } else {
                    messageDetails.setExpireDuration(0);
                }
            }

            if (strMessageTokenizer.hasMoreTokens()) {
                strLine = strMessageTokenizer.nextToken();
                if (strLine != null && !strLine.equals("")) {
                    messageDetails.setMessagePriority(Integer.valueOf(strLine));
                } else {
                    messageDetails.setMessagePriority(0);
                }
            }

            // Text that decrypts to exactly INVALID_MESSAGE makes the sender get a RESEND request
            // carrying this message's server id, which its RESEND branch answers with UPDATE_MSG.
            // When the type field was absent the type is null, which also passes the not-"M" test.
            if (messageDetails.getMessage().equals(Constant.INVALID_MESSAGE) && !"M".equals(messageDetails.getMessageType())) {
                resend(context, db, messageDetails.getFromNo(), Constant.COMMAND
                        + "RESEND##@@" + messageDetails.getServerMessageId());
            }

        }

        return messageDetails;
    }

}
