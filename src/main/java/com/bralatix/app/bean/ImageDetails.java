/*
 * Carries one image's path, an encoding string, a blur encoding string and an integer size as
 * plain mutable fields with no validation; the fields have package access, so same-package code
 * can set them without the setters.
 */
package com.bralatix.app.bean;

public class ImageDetails {
    String imagePath;
    String encodingString;
    int size;
    String blurEncodingString;


    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getEncodingString() {
        return encodingString;
    }

    public void setEncodingString(String encodingString) {
        this.encodingString = encodingString;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getBlurEncodingString() {
        return blurEncodingString;
    }

    public void setBlurEncodingString(String blurEncodingString) {
        this.blurEncodingString = blurEncodingString;
    }
}
