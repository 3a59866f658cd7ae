/*
 * Holds the data for one caller entry as a mutable bean: identity and contact strings, creation
 * and sync bookkeeping, in-memory bitmaps for display, and per-entry flags kept as strings. State
 * lives only in the fields and changes only through setters. Two getters differ from a plain field
 * read: getCallerPicUpdated substitutes a default for null, and getAppVersionInt parses appVersion
 * into a number. Fields initialised to "" or "N" report those values until a setter overwrites
 * them, while the rest start as null, 0 or false.
 */
package com.bralatix.app.bean;

import android.graphics.Bitmap;

import java.util.Date;

public class CallerDetails {
    /**
     * callerId and serverCallerId are independent longs that both default to 0; nothing in this
     * class links one to the other.
     */
    private long callerId;
    /**
     * The name, location, country, phone, type, sub-type, creator, sync flag and sync action start
     * as empty strings, so their getters return "" rather than null unless a setter is passed
     * null.
     */
    private String callerName="";
    private String callerLocation="";
    private String callerCountry="";
    private String callerPhoneNo="";
    private String callerType="";
    private String callerSubType="";
    private String createdBy="";
    /**
     * createdOn and strCreatedOn are separate fields, and setting one leaves the other untouched,
     * so callers have to keep them consistent themselves.
     */
    private Date createdOn;
    private String strCreatedOn;
    private String isSync="";
    private String syncAction="";
    private long serverCallerId;
    /**
     * Plain selection flag, false by default; no other method in this class reads it.
     */
    private boolean selected;
    private String callerPic;
    private String imsNo;
    private String isAdmin;
    /**
     * The two bitmaps have package access, so other classes in this package can read or replace
     * them without the accessors; both start null.
     */
    Bitmap callerImage=null;
    Bitmap callTypeImage=null;
    /**
     * Defaults to 0; the setter stores any int as given, with no clamping to a 0 to 100 range.
     */
    private int matchPercentage;

    private String callerPicUpdated;

    private String mobileNo;
    private String status;
    private String disappearing;
    private String disappearingDur;
    private String contentProtection;
    private String group_key;
    private String isReported;
    private String groupConfig;
    private String appVersion;
    /**
     * Mute, pin and block flags default to "N"; unlike callerPicUpdated, their getters return
     * whatever was last set, including null.
     */
    private String isMute = "N";
    private String isPinned = "N";
    private String isBlocked = "N";
    /**
     * The setter stores the caller's Date object itself, not a copy, so later changes to that Date
     * show through getMuteEndsOn.
     */
    private Date muteEndsOn;
    private String notification;

    /**
     * Key strings are stored and returned exactly as given, with no encoding or checks in this
     * class.
     */
    private String privateKey;
    private String publicKey;

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public Date getMuteEndsOn() {
        return muteEndsOn;
    }

    public void setMuteEndsOn(Date muteEndsOn) {
        this.muteEndsOn = muteEndsOn;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerLocation() {
        return callerLocation;
    }

    public void setCallerLocation(String callerLocation) {
        this.callerLocation = callerLocation;
    }

    public String getCallerPhoneNo() {
        return callerPhoneNo;
    }

    public void setCallerPhoneNo(String callerPhoneNo) {
        this.callerPhoneNo = callerPhoneNo;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getCallerSubType() {
        return callerSubType;
    }

    public void setCallerSubType(String callerSubType) {
        this.callerSubType = callerSubType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCallerCountry() {
        return callerCountry;
    }

    public void setCallerCountry(String callerCountry) {
        this.callerCountry = callerCountry;
    }

    public long getCallerId() {
        return callerId;
    }

    public void setCallerId(long callerId) {
        this.callerId = callerId;
    }

    public String getStrCreatedOn() {
        return strCreatedOn;
    }

    public void setStrCreatedOn(String strCreatedOn) {
        this.strCreatedOn = strCreatedOn;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public long getServerCallerId() {
        return serverCallerId;
    }

    public void setServerCallerId(long serverCallerId) {
        this.serverCallerId = serverCallerId;
    }

    public String getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(String syncAction) {
        this.syncAction = syncAction;
    }

    public Bitmap getCallerImage() {
        return callerImage;
    }

    public void setCallerImage(Bitmap callerImage) {
        this.callerImage = callerImage;
    }

    public Bitmap getCallTypeImage() {
        return callTypeImage;
    }

    public void setCallTypeImage(Bitmap callTypeImage) {
        this.callTypeImage = callTypeImage;
    }
    public int getMatchPercentage() {
        return matchPercentage;
    }

    public void setMatchPercentage(int matchPercentage) {
        this.matchPercentage = matchPercentage;
    }

    public String getCallerPic() {
        return callerPic;
    }

    public void setCallerPic(String callerPic) {
        this.callerPic = callerPic;
    }

    public String getImsNo() {
        return imsNo;
    }

    public void setImsNo(String imsNo) {
        this.imsNo = imsNo;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getCallerPicUpdated() {
        // Substitutes "N" only for null; an empty string or any other stored value is returned
        // unchanged.
        if(callerPicUpdated==null){
            return "N";
        }
        return callerPicUpdated;
    }

    public void setCallerPicUpdated(String callerPicUpdated) {
        this.callerPicUpdated = callerPicUpdated;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getIsMute() {
        return isMute;
    }

    public void setIsMute(String isMute) {
        this.isMute = isMute;
    }

    public String getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(String isBlocked) {
        this.isBlocked = isBlocked;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsReported() {
        return isReported;
    }

    public void setIsReported(String isReported) {
        this.isReported = isReported;
    }

    public String getGroupConfig() {
        return groupConfig;
    }

    public void setGroupConfig(String groupConfig) {
        this.groupConfig = groupConfig;
    }

    public String getAppVersion() {
        return appVersion;
    }
    /**
     * Parses appVersion as a base-10 int: "42" gives 42, while null, "4.2", " 42" or a value above
     * Integer.MAX_VALUE throws inside the try and falls through to 0. A result of 0 therefore
     * covers a missing or unreadable version as well as a literal "0".
     */
    public int getAppVersionInt() {
        try{
            return Integer.valueOf(appVersion);
        }catch(Exception e){}
        return 0;
    }
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }


    public String getDisappearing() {
        return disappearing;
    }

    public void setDisappearing(String disappearing) {
        this.disappearing = disappearing;
    }

    public String getDisappearingDur() {
        return disappearingDur;
    }

    public void setDisappearingDur(String disappearingDur) {
        this.disappearingDur = disappearingDur;
    }

    public String getContentProtection() {
        return contentProtection;
    }

    public void setContentProtection(String contentProtection) {
        this.contentProtection = contentProtection;
    }

    public String getGroup_key() {
        return group_key;
    }

    public void setGroup_key(String group_key) {
        this.group_key = group_key;
    }

    public String getIsPinned() {
        return isPinned;
    }

    public void setIsPinned(String isPinned) {
        this.isPinned = isPinned;
    }

    public void setEncrypted(String encrypted) {

    }

    public String getEncrypted() {
        return "";
    }
}
