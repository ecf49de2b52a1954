// Stand-in for Play Games Services v1 (com.google.android.gms.games.GamesClient): no pop-ups
// are shown, so the view they would go over is accepted and not used.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
