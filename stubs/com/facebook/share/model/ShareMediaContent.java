// Stand-in for the Facebook SDK (sharing): photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only photos can be added here; the real builder takes any ShareMedia, videos included.
 */
public final class ShareMediaContent extends ShareContent {

    private final List<SharePhoto> media;

    private ShareMediaContent(List<SharePhoto> media) {
        this.media = media;
    }

    @Override
    public String toString() {
        return "media " + media;
    }

    public static final class Builder {
        private final List<SharePhoto> media = new ArrayList<>();

        public Builder addMedium(SharePhoto photo) {
            media.add(photo);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(new ArrayList<>(media));
        }
    }
}
