package io.dcloud.uniplugin;

import android.content.Context;

/** Holds the page's context for the current preview surface. */
public class MyClass {
    private final Context context;

    public MyClass(Context context) {
        this.context = context;
    }
}
