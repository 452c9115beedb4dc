/*
 * Supplies a Context for store launches and receives a see-also text, icon and click action.
 */
package org.telratro.sdk.advertising;

import android.content.Context;
import android.graphics.Bitmap;

public interface SeeAlsoReceiver {

    public Context getContext();

    public void onSeeAlsoReceived(String seeAlso, Bitmap icon, Runnable onClick);

}
