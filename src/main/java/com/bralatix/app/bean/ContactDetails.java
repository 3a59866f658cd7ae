package com.bralatix.app.bean;

/**
 * A device address-book contact found by phone number; it carries the id of the contact's photo
 * row (0 when the contact has no photo).
 */
public class ContactDetails {
    private long contactPhotoId;

    public long getContactPhotoId() {
        return contactPhotoId;
    }

    public void setContactPhotoId(long contactPhotoId) {
        this.contactPhotoId = contactPhotoId;
    }
}
