// Stand-in for the Facebook SDK (sharing): the Messenger share dialog (see FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    public MessageDialog(Activity activity) {
    }

    @Override
    protected Sharer.Result result() {
        return new Sharer.Result();
    }
}
