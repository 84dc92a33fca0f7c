package com.calsatix.kinozaltv;

import android.app.Activity;

/**
 * The same task as BackgroundTask, under the name the settings, info and poster loads use.
 */
public abstract class BackgroundTask2 extends BackgroundTask {
    public BackgroundTask2(Activity activity) {
        super(activity);
    }
}
