/*
 * Stand-in for Umeng's UMConfigure (com.umeng.umsdk:common), which no registry serves: the
 * analytics service is remote, so this plain stand-in sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
