/*
 * Callback that receives the data bundle of a push message.
 */
package org.telratro.sdk.push;

import android.os.Bundle;

public interface PushReceiver {
    void onPushReceived(Bundle data);
}
