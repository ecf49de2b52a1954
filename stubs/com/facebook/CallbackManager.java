// Stand-in for the Facebook SDK (sign-in, sharing): routes activity results to callbacks. The
// stand-in starts no activity (its login and dialogs answer directly), so there is none to route.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
