/*
 * Stand-in for InstanceID of Google Play services' GCM library, which no registry serves. It asks
 * no server: the id of this install and each token are made here once and kept on the device.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        return kept("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return kept("token|" + authorizedEntity + "|" + scope);
    }

    private synchronized String kept(String key) {
        String value = store.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            store.edit().putString(key, value).commit();
        }
        return value;
    }
}
