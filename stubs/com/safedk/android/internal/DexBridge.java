// Stand-in for SafeDK (ad-review instrumentation): the hook an instrumented Application calls
// before its onCreate. Without the instrumentation there is nothing to set up, so it passes
// straight through.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
