package com.zalsabex.sdk.facebook;

/**
 * A post for the Facebook share: its text fields and the picture's bytes in data.
 */
public class FBPostItem {
    public String title;
    public String text;
    public String appId;
    public String link;
    public byte[] data;

    public FBPostItem(String title, String text, String appId, String link) {
        this.title = title;
        this.text = text;
        this.appId = appId;
        this.link = link;
    }
}
