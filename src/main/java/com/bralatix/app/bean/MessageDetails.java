/*
 * Represents one chat message with its sender and display state, and handles its timestamps and a
 * flat text form of the whole record. Times are parsed as UTC from "yyyy-MM-dd HH:mm:ss" into
 * messageCreatedOn. getStrCreatedOn renders that value as a 12-hour local time, and getStrDate
 * turns it into a relative day label. getEncrypted joins thirteen fields with Constant.DIVIDER,
 * passing the body through SecurityUtil.base64encrypt, and setEncrypted splits such a string and
 * writes the same fields back in the same order. Both date formatters are per-instance, so each
 * message owns its formatter state.
 */
package com.bralatix.app.bean;

import android.graphics.Bitmap;

import com.bralatix.app.util.Constant;
import com.bralatix.app.util.SecurityUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MessageDetails {
    long messageId;
    String fromNo;
    String toNo;
    String message;
    Date messageCreatedOn;
    long callerId;
    String callerName="";
    String callerPhoneNo="";
    String serverMessageId;
    Bitmap callerImage=null;
    Bitmap callTypeImage=null;
    String sentToGroupBy=null;
    String sentToGroupByName=null;
    String isGroupMessage=null;
    String callerPic=null;
    private boolean isMe;
    String callerType=null;
    String status;
    boolean uploading;
    boolean transposed;

    Bitmap messageImage=null;
    /**
     * Uses the default time zone, so getStrCreatedOn shows local clock time for a UTC-parsed
     * instant; for example, 13:05 UTC prints as "06:35 PM" in a UTC+5:30 zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
    String no;
    int displayType;
    int pageCount=0;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    String strCreatedOn;
    private boolean cont;
    int expireDuration;
    /**
     * messageType defaults to "I" and unread to 0; setEncrypted overwrites messageType from the
     * record but never touches unread.
     */
    String messageType = "I";
    long unread = 0;
    boolean startUpload;
    boolean header=false;
    int messagePriority;
    private String isPinned = "N";

    public String getCallerPic() {
        return callerPic;
    }

    public void setCallerPic(String callerPic) {
        this.callerPic = callerPic;
    }

    public String getIsGroupMessage() {
        return isGroupMessage;
    }

    public void setIsGroupMessage(String isGroupMessage) {
        this.isGroupMessage = isGroupMessage;
    }

    public String getSentToGroupBy() {
        return sentToGroupBy;
    }

    public void setSentToGroupBy(String sentToGroupBy) {
        this.sentToGroupBy = sentToGroupBy;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public Bitmap getCallTypeImage() {
        return callTypeImage;
    }

    public void setCallTypeImage(Bitmap callTypeImage) {
        this.callTypeImage = callTypeImage;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getFromNo() {
        return fromNo;
    }

    public void setFromNo(String fromNo) {
        this.fromNo = fromNo;
    }

    public String getToNo() {
        return toNo;
    }

    public void setToNo(String toNo) {
        this.toNo = toNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUnread() {
        return unread;
    }

    public void setUnread(long unread) {
        this.unread = unread;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Date getMessageCreatedOn() {
        return messageCreatedOn;
    }

    public void setMessageCreatedOn(Date messageCreatedOn) {
        this.messageCreatedOn = messageCreatedOn;
    }

    public long getCallerId() {
        return callerId;
    }

    public void setCallerId(long callerId) {
        this.callerId = callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerPhoneNo() {
        return callerPhoneNo;
    }

    public void setCallerPhoneNo(String callerPhoneNo) {
        this.callerPhoneNo = callerPhoneNo;
    }

    public Bitmap getCallerImage() {
        return callerImage;
    }

    public void setCallerImage(Bitmap callerImage) {
        this.callerImage = callerImage;
    }

    /**
     * Does not store the string: it parses the text as UTC "yyyy-MM-dd HH:mm:ss" and replaces
     * messageCreatedOn. The result is null when the text does not parse, for example "13:05" on
     * its own.
     */
    public void setStrCreatedOn(String strCreatedOn) {
        this.messageCreatedOn=getDateTime(strCreatedOn);
    }

    String replyMsg=null;
    String forwardMsg=null;
    String linkMsg=null;
    String replyServerMessageId=null;
    private String isMute="N";

    public String getReplyServerMessageId() {
        return replyServerMessageId;
    }

    public void setReplyServerMessageId(String replyServerMessageId) {
        this.replyServerMessageId = replyServerMessageId;
    }

    public boolean isStartUpload() {
        return startUpload;
    }

    public void setStartUpload(boolean startUpload) {
        this.startUpload = startUpload;
    }

    public String getIsPinned() {
        return isPinned;
    }

    public void setIsPinned(String isPinned) {
        this.isPinned = isPinned;
    }

    public SimpleDateFormat getDateFormat1() {
        return dateFormat1;
    }

    public void setDateFormat1(SimpleDateFormat dateFormat1) {
        this.dateFormat1 = dateFormat1;
    }

    /**
     * Although declared below the methods that use it, this initialiser runs before construction
     * finishes. getDateTime and fromDateTime force its zone to UTC before each use, so a formatter
     * passed to setDateFormat1 is switched to UTC as well. SimpleDateFormat keeps internal state,
     * so one instance should not be used from several threads at once.
     */
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Sets the given Date itself to 23:59:59 of its day in the default zone, then counts whole
     * days back to the message time, truncating. A message at 10:00 the previous day is 37h59m59s
     * back, which gives 1 and "Yesterday". Any time on the reference day, or later, gives 0 or
     * less and "Today". Gaps of 2 to 6 days give text such as "3 Days ago", and 7 or more use the
     * "EEE,dd MMM yyyy" form. A null messageCreatedOn makes getTime throw.
     */
    public String getStrDate(Date serverDate1){
        SimpleDateFormat df1=new SimpleDateFormat("EEE,dd MMM yyyy");
        serverDate1.setHours(23);
        serverDate1.setMinutes(59);
        serverDate1.setSeconds(59);
        Date messageDate1= getMessageCreatedOn();
            long diff=messageDate1.getTime();
            long difference = serverDate1.getTime() - diff;
            long numberOfDays = difference / (1000*60*60*24);
            if(numberOfDays <= 0){
                return "Today";
            }else if(numberOfDays >=1 && numberOfDays < 2){
                return "Yesterday";
            }else if(numberOfDays >=2  && numberOfDays < 7){
                return numberOfDays+" Days ago";
            }else{
                return df1.format(getMessageCreatedOn());
            }


    }
    public String getStrCreatedOn() {
        // Keeps only the hour, minute and AM/PM marker, so the day is not shown; a null
        // messageCreatedOn makes format throw a NullPointerException.
        return dateFormat.format(getMessageCreatedOn());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns null instead of throwing when the text does not match. The default lenient parse
     * reads only the leading match, so characters after the seconds are ignored. A null argument
     * is not caught and ends in a NullPointerException.
     */
    private Date getDateTime(String strDateTime){
        dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat1.parse(strDateTime);
        } catch (ParseException e) {
            return null;
        }
    }
    /**
     * Formatting counterpart of getDateTime for the record form: any exception, such as formatting
     * a null date, yields null, which getEncrypted then writes as the text "null".
     */
    private String fromDateTime(Date dateTime){
        dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat1.format(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isMe() {
        return isMe;
    }

    public void setIsMe(boolean isMe) {
        this.isMe = isMe;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getSentToGroupByName() {
        return sentToGroupByName;
    }

    public void setSentToGroupByName(String sentToGroupByName) {
        this.sentToGroupByName = sentToGroupByName;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public Bitmap getMessageImage() {
        return messageImage;
    }

    public void setMessageImage(Bitmap messageImage) {
        this.messageImage = messageImage;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public boolean isCont() {
        return cont;
    }

    public void setCont(boolean cont) {
        this.cont = cont;
    }

    public boolean isTransposed() {
        return transposed;
    }

    public void setTransposed(boolean transposed) {
        this.transposed = transposed;
    }

    public int getExpireDuration() {
        return expireDuration;
    }

    public void setExpireDuration(int expireDuration) {
        this.expireDuration = expireDuration;
    }

    public int getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(int messagePriority) {
        this.messagePriority = messagePriority;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getReplyMsg() {
        return replyMsg;
    }

    public void setReplyMsg(String replyMsg) {
        this.replyMsg = replyMsg;
    }

    public String getForwardMsg() {
        return forwardMsg;
    }

    public void setForwardMsg(String forwardMsg) {
        this.forwardMsg = forwardMsg;
    }

    public String getLinkMsg() {
        return linkMsg;
    }

    public void setLinkMsg(String linkMsg) {
        this.linkMsg = linkMsg;
    }

    boolean inProgress = false;

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public String getIsMute() {
        return isMute;
    }

    public void setIsMute(String isMute) {
        this.isMute = isMute;
    }
    /**
     * Fields in order, 0 to 12: id, from, to, encoded body, UTC time, status, sentToGroupBy,
     * isGroupMessage, expireDuration, serverMessageId, isGroupMessage again, messageType, no.
     * Concatenation writes null fields as the text "null", and setEncrypted reads them back as
     * that text. The exception is the time, whose "null" fails to parse and so comes back as null.
     */
    public String getEncrypted() {
        return getMessageId()+ Constant.DIVIDER+getFromNo()+Constant.DIVIDER+getToNo()+Constant.DIVIDER + SecurityUtil.base64encrypt(getMessage())+Constant.DIVIDER+fromDateTime(getMessageCreatedOn())+Constant.DIVIDER+getStatus()+Constant.DIVIDER+getSentToGroupBy()+Constant.DIVIDER+getIsGroupMessage()+Constant.DIVIDER+getExpireDuration()+Constant.DIVIDER+getServerMessageId()+Constant.DIVIDER+getIsGroupMessage()+Constant.DIVIDER+getMessageType()+ Constant.DIVIDER+getNo();
    }

    public void setEncrypted(String encrypted) {
        // String.split drops trailing empty parts. An empty last field, or any field containing a
        // divider match, therefore changes the count, and the whole record is then ignored with
        // this object left unchanged.
        String[] arr=encrypted.split(Constant.DIVIDER_REG);
        if(arr.length==13) {
            setMessageId(Long.valueOf(arr[0]));
            setFromNo(arr[1]);
            setToNo(arr[2]);
            setMessage(SecurityUtil.base64decrypt(arr[3]));
            setMessageCreatedOn(getDateTime(arr[4]));
            setStatus(arr[5]);
            setSentToGroupBy(arr[6]);
            setIsGroupMessage(arr[7]);
            // Integer.valueOf throws NumberFormatException for a non-numeric part; fields 0 to 7
            // are already written by then, so the object is left partly updated.
            setExpireDuration(Integer.valueOf(arr[8]));
            setServerMessageId(arr[9]);
            // Index 10 repeats isGroupMessage and overwrites the value taken from index 7, so the
            // later position wins when the two differ.
            setIsGroupMessage(arr[10]);
            setMessageType(arr[11]);
            setNo(arr[12]);
        }
    }
}
