/*
 * Supplies the SDK version number as a constant string through get.
 */
package com.telnolin.android.internal.utils;

public final class SdksVersionNumber {

    /**
     * Private so the class is never instantiated.
     */
    private SdksVersionNumber() {}
    
    public static String get() {
        return "0.9.22";
    }

}
