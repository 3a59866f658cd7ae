package com.bralatix.app.bean;

/**
 * One dashboard card: a name, a count shown as text, and either image bytes (video) or a drawable
 * resource id (image) when no bytes are set.
 */
public class DashboardItems {
    private String name;
    private String count;
    private int image;
    private byte[] video;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public byte[] getVideo() {
        return video;
    }

    public void setVideo(byte[] video) {
        this.video = video;
    }
}
