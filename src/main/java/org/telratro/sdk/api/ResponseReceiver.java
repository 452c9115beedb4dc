/*
 * Called by AdRequest on its background thread with an HTTP 200 body.
 */
package org.telratro.sdk.api;

@SuppressWarnings("unused")
public interface ResponseReceiver {
    public void onResponseReceived(String response);
}
