// Stand-in for the Facebook SDK (game requests): the game request dialog (see FacebookDialogBase).
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {

    public static final class Result {
        private Result() {
        }
    }

    public GameRequestDialog(Activity activity) {
    }

    @Override
    protected Result result() {
        return new Result();
    }
}
