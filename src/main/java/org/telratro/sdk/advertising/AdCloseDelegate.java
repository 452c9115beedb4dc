/*
 * Callback interface for being told that an ad has closed.
 */
package org.telratro.sdk.advertising;

public interface AdCloseDelegate {

    public void onAdClosed();

}
