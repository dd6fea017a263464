/*
 * Starts the application with the language settings from LocaleHelper. attachBaseContext swaps the
 * base context for the one wrapContext returns, and onCreate then calls initLanguage on the
 * running application.
 */
package com.pelterio.tool.printer;

import android.app.Application;

import android.content.Context;

import app.util.LocaleHelper;

public class GLApplication extends Application {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Static so other code can get a wrapped context without an application instance.
     */
    public static Context getLocalizedContext(Context context) {
        return LocaleHelper.INSTANCE.wrapContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 在Application中初始化语言设置
        LocaleHelper.INSTANCE.initLanguage(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        // 绑定语言设置
        Context localizedContext = getLocalizedContext(base);
        super.attachBaseContext(localizedContext);
    }
}
