// Stand-in for the Facebook SDK (sharing): a photo to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Only a URL and caption are kept; the real builder also accepts a Bitmap.
 */
public final class SharePhoto {

    private final Uri imageUrl;
    private final String caption;

    private SharePhoto(Builder builder) {
        this.imageUrl = builder.imageUrl;
        this.caption = builder.caption;
    }

    @Override
    public String toString() {
        return imageUrl + " \"" + caption + "\"";
    }

    public static final class Builder {
        private Uri imageUrl;
        private String caption;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
