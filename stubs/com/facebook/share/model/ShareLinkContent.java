/* Stand-in for the Facebook SDK's ShareLinkContent, which cannot be had here: Facebook cannot be reached. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private String contentTitle;
    private Uri contentUrl;
    private String contentDescription;

    @Override
    public String toString() {
        return contentTitle + "\n" + contentUrl + "\n" + contentDescription;
    }

    public static final class Builder {

        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String contentTitle) {
            content.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            content.contentDescription = contentDescription;
            return this;
        }

        /**
         * Returns the builder's single instance, so later setter calls change content already
         * built, unlike the Facebook SDK, whose build makes a new object each call.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
