/*
 * Kept by MainActivity as adV. It holds the activity and does nothing more.
 */
package com.valroro.catpointer;

import android.app.Activity;

public class GAdv {

    private Activity activity;

    public GAdv(Activity activity) {
        this.activity = activity;
    }
}
