/*
 * Holds one category record: a numeric local id, a server id kept as a string, current and
 * previous names, an image path and image file, flags for upload, image change and deletion, and a
 * product count. The constructor fills only the id, name, image path and server id.
 * categoryOldName and categoryImageFile start null, the three flags start false and productCount
 * starts at 0. No method ties the flags to the other fields, so code that renames a category or
 * swaps its image has to set categoryOldName or imageUpdated itself.
 */
package com.bralatix.app.bean;

public class MeetingItems {
    private long categoryId;
    private String categoryName;
    private String categoryOldName;
    private String categoryImagePath;
    private String categoryServerId;
    private String categoryImageFile;
    private boolean uploaded;
    /**
     * imageUpdated and deleted have package access, so same-package code may change them without
     * going through the setters.
     */
    boolean imageUpdated=false;
    private int productCount=0;
    boolean deleted=false;
    public MeetingItems(long categoryId, String categoryName, String categoryImagePath, String categoryServerId) {
        this.categoryName = categoryName;
        this.categoryImagePath = categoryImagePath;
        this.categoryServerId = categoryServerId;
        this.categoryId = categoryId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryImagePath() {
        return categoryImagePath;
    }

    public void setCategoryImagePath(String categoryImagePath) {
        this.categoryImagePath = categoryImagePath;
    }

    public String getCategoryServerId() {
        return categoryServerId;
    }

    public void setCategoryServerId(String categoryServerId) {
        this.categoryServerId = categoryServerId;
    }


    public String getCategoryImageFile() {
        return categoryImageFile;
    }

    public void setCategoryImageFile(String categoryImageFile) {
        this.categoryImageFile = categoryImageFile;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isImageUpdated() {
        return imageUpdated;
    }

    public void setImageUpdated(boolean imageUpdated) {
        this.imageUpdated = imageUpdated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getCategoryOldName() {
        return categoryOldName;
    }

    public void setCategoryOldName(String categoryOldName) {
        this.categoryOldName = categoryOldName;
    }
}
