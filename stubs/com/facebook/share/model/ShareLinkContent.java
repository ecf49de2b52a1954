// Stand-in for the Facebook SDK (sharing): a link to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Only the URL and description are kept; the real builder also takes a quote and a hashtag.
 */
public final class ShareLinkContent extends ShareContent {

    private final Uri contentUrl;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.contentDescription = builder.contentDescription;
    }

    @Override
    public String toString() {
        return "link " + contentUrl + " \"" + contentDescription + "\"";
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
