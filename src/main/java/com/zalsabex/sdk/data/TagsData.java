package com.zalsabex.sdk.data;

/**
 * What the tag plugins send to the push server: the push app's id and key, and the tags as JSON
 * array text, e.g. ["vip","level_3"].
 */
public class TagsData {
    public String mAppId;
    public String mAppKey;
    public String mTags;
}
