package com.bralatix.app.bean;

/**
 * Preview of a web page named in a message: the host, the page title and description, and the
 * link that was fetched.
 */
public class LinkDetails {
    private String host;
    private String title;
    private String description;
    private String link;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
