/*
 * Thin wrappers over Android's Log: i uses the caller's tag, E a fixed library tag.
 */
package com.vallavel.hdllinphonesdk.utils;

import android.util.Log;

public class HDLLog {
    private static final String TAG = "HDLLinphoneSDK";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void E(String msg) {
        Log.e(TAG, msg);
    }
}
