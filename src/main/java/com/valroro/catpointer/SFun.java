/*
 * Kept by MainActivity as sFun. It holds the activity and does nothing more.
 */
package com.valroro.catpointer;

import android.app.Activity;

public class SFun {

    private Activity activity;

    public SFun(Activity activity) {
        this.activity = activity;
    }
}
