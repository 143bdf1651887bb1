package com.github.catvod.spider;

import android.app.Activity;

/** Plays a jar's UI flow that closes the host activity. */
public final class UiFlow {
    public static void close(Activity activity) {
        activity.finish();
    }
}
