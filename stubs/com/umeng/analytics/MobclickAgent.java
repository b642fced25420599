/*
 * Stand-in for Umeng's MobclickAgent (com.umeng.umsdk:analytics), which no registry serves: the
 * analytics service is remote, so this plain stand-in records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
    }
}
