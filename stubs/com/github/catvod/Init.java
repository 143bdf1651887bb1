/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod;

import android.content.Context;

/** Holds the application context for the spider API. */
public final class Init {
    private static volatile Context context;

    private Init() {}

    public static void set(Context context) {
        Init.context = context;
    }

    public static Context context() {
        return context;
    }
}
