/*
 * Receives a DQObject picture's result: the Drawable on success, or an error for the picture or
 * its thumbnail.
 */
package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

public interface DQObjectPictureListener {

    void onPicReceived(DQObjectPicture picture, Drawable drawable);

    void onPicRequestError(DQObjectPicture picture, DQError error);

    void onThumbRequestError(DQObjectPicture picture, DQError error);
}
