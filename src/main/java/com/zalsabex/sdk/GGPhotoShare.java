/*
 * Immutable description of a picture share, built in two steps: the Builder takes the type,
 * picture path and app id up front and the tag, action and extra text optionally, then build
 * copies them into public final fields.
 */
package com.zalsabex.sdk;

/**
 * A picture to send to the signed-in session's platform, with its tag, action and extra text.
 */
public class GGPhotoShare {
    public final int type;
    public final String picPath;
    public final int appId;
    public final String mediaTag;
    public final String messageAction;
    public final String messageExt;

    private GGPhotoShare(Builder builder) {
        type = builder.type;
        picPath = builder.picPath;
        appId = builder.appId;
        mediaTag = builder.mediaTag;
        messageAction = builder.messageAction;
        messageExt = builder.messageExt;
    }

    public static class Builder {
        private final int type;
        private final String picPath;
        private final int appId;
        private String mediaTag;
        private String messageAction;
        private String messageExt;

        /**
         * These three are required; the optional values stay null unless their setters are called.
         */
        public Builder(int type, String picPath, int appId) {
            this.type = type;
            this.picPath = picPath;
            this.appId = appId;
        }

        public Builder setMediaTag(String mediaTag) {
            this.mediaTag = mediaTag;
            return this;
        }

        public Builder setMessageAction(String messageAction) {
            this.messageAction = messageAction;
            return this;
        }

        public Builder setMessageExt(String messageExt) {
            this.messageExt = messageExt;
            return this;
        }

        /**
         * Each call makes a new object, so one builder can produce several shares.
         */
        public GGPhotoShare build() {
            return new GGPhotoShare(this);
        }
    }
}
