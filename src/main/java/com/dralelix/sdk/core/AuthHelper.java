/*
 * Keeps one process-wide OAuth token and its expiry, in seconds since the epoch, in an enum
 * singleton. It builds the Authorization header value from them: Bearer while a non-empty token is
 * unexpired, otherwise Basic with fixed credentials.
 */
package com.dralelix.sdk.core;

import android.util.Base64;

enum AuthHelper
{
    MAIN_INSTANCE;

    private static String TAG = "AuthHelper";

    private String oAuthAccessToken = null;
    private long oAuthAccessTokenExpirationTs = 0;

    String getAuthString()
    {
        // An expired token is cleared here, so later calls go straight to Basic; for example, an
        // expiry of 1000 with the clock at 1001 s falls back.
        if(oAuthAccessToken == null || oAuthAccessToken.length() == 0 || oAuthAccessTokenExpirationTs < System.currentTimeMillis()/1000L)
        {
            oAuthAccessToken = null;
            oAuthAccessTokenExpirationTs = 0;

            return "Basic " + Base64.encodeToString("PLACEHOLDER_USER:PLACEHOLDER_PASSWORD".getBytes(), Base64.NO_WRAP);
        }

        return "Bearer " + oAuthAccessToken;
    }

    boolean setOAuthAccessToken(String tokenToSet, long expirationTs)
    {
        // Rejects null, empty or already-expired tokens and returns false without changing the
        // stored token.
        if((tokenToSet != null) && (tokenToSet.length() != 0) && (expirationTs >= (System.currentTimeMillis() / 1000) ))
        {
            oAuthAccessToken = tokenToSet;
            oAuthAccessTokenExpirationTs = expirationTs;

            return true;
        }
        return false;
    }

    boolean resetOAuthAccessToken()
    {
        // Returns true only when a non-empty token was actually cleared.
        if((oAuthAccessToken != null) && (oAuthAccessToken.length() != 0))
        {
            oAuthAccessToken = null;
            oAuthAccessTokenExpirationTs = 0;

            return true;
        }

        return false;
    }
}
