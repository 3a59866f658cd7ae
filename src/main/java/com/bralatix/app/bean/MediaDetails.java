/*
 * Describes one media attachment: its path, extension, caption, duration, size and message text,
 * four boolean kind flags, an optional ImageDetails, and up to four Bitmaps held in memory.
 * Nothing keeps the kind flags exclusive, so isImage, isDoc, isAudio and isVideo can be true
 * together. The Bitmap constructor stores the same bitmap as both image and oImage. After that,
 * setImage replaces only image, so oImage keeps the bitmap first given. finalImage and
 * thumbnailImage change only through their own setters.
 */
package com.bralatix.app.bean;

import android.graphics.Bitmap;

public class MediaDetails {
    private String actualImageKey;
    private String picturePath;
    private String extention;
    private String caption;
    private String duration;
    private boolean isImage;
    private boolean isDoc;
    private boolean isAudio;
    private ImageDetails imageDetails;
    private Bitmap image;
    private Bitmap oImage;
    private Bitmap thumbnailImage;
    private Bitmap finalImage;
    private String messageText;
    private boolean isVideo;
    private int size;

    public Bitmap getoImage() {
        return oImage;
    }

    public void setoImage(Bitmap oImage) {
        this.oImage = oImage;
    }

    public String getExtention() {
        return extention;
    }

    public void setExtention(String extention) {
        this.extention = extention;
    }



    public boolean isAudio() {
        return isAudio;
    }

    public void setAudio(boolean audio) {
        isAudio = audio;
    }

    public boolean isDoc() {
        return isDoc;
    }

    public void setDoc(boolean doc) {
        isDoc = doc;
    }

    public boolean isImage() {
        return isImage;
    }

    /**
     * setImage(boolean) and setImage(Bitmap) are overloads chosen by argument type: this one sets
     * the isImage flag, the other replaces the image bitmap.
     */
    public void setImage(boolean image) {
        isImage = image;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getActualImageKey() {
        return actualImageKey;
    }

    public void setActualImageKey(String actualImageKey) {
        this.actualImageKey = actualImageKey;
    }

    public Bitmap getFinalImage() {
        return finalImage;
    }

    public void setFinalImage(Bitmap finalImage) {
        this.finalImage = finalImage;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }


    /**
     * Leaves every field at its default: null references, false flags and a size of 0.
     */
    public MediaDetails() {

    }

    /**
     * Both fields refer to the same Bitmap object, not copies, so any change to that bitmap's
     * pixels shows through both until one field is reassigned.
     */
    public MediaDetails(Bitmap image) {

        this.image = image;
        this.oImage = image;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public ImageDetails getImageDetails() {
        return imageDetails;
    }

    public void setImageDetails(ImageDetails imageDetails) {
        this.imageDetails = imageDetails;
    }

    public Bitmap getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(Bitmap thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }
}
