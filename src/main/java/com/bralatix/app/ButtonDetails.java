package com.bralatix.app;

/**
 * One row of the contact detail list: the label shown (or "BLANK" for a spacer) and the drawable
 * resource id of its icon.
 */
public class ButtonDetails {
    private String label;
    private int imageSource;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImageSource() {
        return imageSource;
    }

    public void setImageSource(int imageSource) {
        this.imageSource = imageSource;
    }
}
