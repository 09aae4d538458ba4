/*
 * Loads the native library storeSC at class initialization and exposes its static string-returning
 * native methods.
 */
package com.meltano.msc.pwdjni;

public class StoreJNI {
    static {
        System.loadLibrary("storeSC");
    }

    public static native String stringFromJNI();
    public static native String stringFromJNI2();
    public static native String getKeyFromJNI2();
    public static native String unimplementedStringFromJNI();
}
