/*
 * Receives the outcome of one RemoteRequest, together with its URL, on the request's thread.
 */
package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

interface RemoteRequestListener {

    void onResponseReceived(String url, HttpResponse response);

    void onRequestFailed(String url, String reason);
}
