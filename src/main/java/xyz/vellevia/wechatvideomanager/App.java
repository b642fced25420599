/*
 * Keeps the running Application in a static field for getInstance, null until onCreate runs, and
 * starts Umeng analytics for a phone device with automatic page collection.
 */
package xyz.vellevia.wechatvideomanager;

import android.app.Application;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {

    private static App instance;

    public static App getInstance(){
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }
}
