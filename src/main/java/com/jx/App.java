package com.jx;

import android.app.Application;

import org.xutils.x;

/** The app: starts xUtils, which the web-service client needs. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
