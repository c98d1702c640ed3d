package com.jx.util;

import android.content.Context;

import org.xutils.x;

/** The app's settings, kept in the SharedPreferences file "config". */
public class SpFile {
    public final static String NAME = "config";

    public static String getString(String key) {
        return x.app().getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
