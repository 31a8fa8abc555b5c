package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private RefWatcher watcher;

    private static Resources resources;
    private	static Context context;

    /**
     * The application context, for code that runs without a Context of its own. Null before
     * onCreate.
     */
    static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This must run in attachBaseContext, before onCreate, so classes in secondary dex files
        // can load when later code first uses them.
        android.support.multidex.MultiDex.install(this); //enable MultiDex
    }

    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;

        // These statics are assigned only here, so they stay null for any code that runs before
        // onCreate.
        resources = getResources();
        MivorioApplication.context = getApplicationContext();

        // Touch the singleton holders so the instances are created at startup
        AppManager appManager = AppManager.Holder.INSTANCE;
        appManager = AppManager.Holder.INSTANCE;
        appManager = AppManager.Holder.INSTANCE;
        appManager = AppManager.Holder.INSTANCE;

        PlayerHolder.init(this);
        StartupManager startupManager = StartupManager.Holder.INSTANCE;
        startupManager = StartupManager.Holder.INSTANCE;
    }
}
