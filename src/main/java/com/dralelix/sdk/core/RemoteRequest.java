/*
 * performRequest returns at once. The GET runs on a new named thread, the authorization header is
 * set there just before sending, and the outcome goes to the listener on that thread:
 * onResponseReceived for a 2xx status, onRequestFailed otherwise.
 */
package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Runs one HTTP request on its own thread, with the SDK's authorization, and hands the response
 * (or the failure) to the listener on that thread.
 */
class RemoteRequest {

    private final HttpGet request;
    private final RemoteRequestListener listener;

    RemoteRequest(HttpGet request, RemoteRequestListener listener) {
        this.request = request;
        this.listener = listener;
    }

    void performRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = request.getURI().toString();
                // The header is read when the thread runs, so it carries the authorization string
                // current at that moment, not at construction.
                request.setHeader("Authorization", AuthHelper.MAIN_INSTANCE.getAuthString());
                // The client is closed when this block ends, right after the listener returns, so
                // the listener must read the response before returning.
                try (CloseableHttpClient client = HttpClients.createDefault()) {
                    HttpResponse response = client.execute(request);
                    int status = response.getStatusLine().getStatusCode();
                    // Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success,
                    // while 302 / 100 = 3 and 404 / 100 = 4 do not.
                    if (status / 100 == 2) {
                        listener.onResponseReceived(url, response);
                    } else {
                        listener.onRequestFailed(url, "HTTP " + status);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the listener's own success callback,
                    // ends here as a failure carrying its text.
                    listener.onRequestFailed(url, e.toString());
                }
            }
        }, "com.dralelix.sdk.core.RemoteRequest").start();
    }
}
