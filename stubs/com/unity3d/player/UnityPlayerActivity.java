// Stand-in for Unity (host engine): the game's activity. Like Unity's, it makes this activity
// UnityPlayer.currentActivity in onCreate and fills the window with the player's view (here a
// plain, empty FrameLayout). Every other lifecycle method is the Activity's own, so subclasses
// override them as they would Unity's.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        setContentView(new FrameLayout(this));
    }
}
