/*
 * Mutable description of one API call that AdRequest performs.
 */
package org.telratro.sdk.api;

@SuppressWarnings("unused")
public class Request {

    public String uri;
    public String[] getParams;
    public String body;
    public String method;
    public ResponseReceiver receiver;
}
