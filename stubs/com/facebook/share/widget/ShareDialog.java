// Stand-in for the Facebook SDK (sharing): the share dialog (see FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    /**
     * Only AUTOMATIC exists here; the real enum also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    /**
     * The mode is ignored in both overloads.
     */
    public boolean canShow(ShareContent content, Mode mode) {
        return canShow(content);
    }

    public void show(ShareContent content, Mode mode) {
        show(content);
    }

    @Override
    protected Sharer.Result result() {
        return new Sharer.Result();
    }
}
