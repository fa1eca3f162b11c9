/*
 * Custom Application that stores the application Context in the static appContext during onCreate,
 * so other code can reach it without an Activity.
 */
package com.welvolix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class PluginApp  extends Application {

	 private static final String TAG = "WelvoLix_" + PluginApp.class.getSimpleName();
	
public static Context appContext;


@Override
public void onCreate(){
         Log.i(TAG, "App created");
         super.onCreate();
        appContext = getApplicationContext();
}
}
