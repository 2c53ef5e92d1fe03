package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

/**
 * Contain the picture ID fetched in WS response.
 * Uses DQObjectPictureRequest to download the picture.
 *
 */
public class DQObjectPicture implements
		DQObjectPictureRequest.DQObjectPictureRequestListener {

	/** It contain the listener to notify the receiving of the picture*/
	private DQObjectPictureListener listener = null;

	/** The picture ID */
	String id;

	/** The picture dominant color */
	String dominantColor;

	/** The picture URL */
	String url;

	/** Width of the full-size image */
	int w;

	/** Height of the full-size image */
	int h;

	/** The Drawable loaded for the thumbnail */
	Drawable thumbnail;

	/** The Drawable loaded for the picture*/
	Drawable picture;

	/** The DQObjectPicture constructor. Assemble the URL with the data fetched in the WS response
	 * @param id The picture ID
	 * @param dominantColor The hex value of the picture and the thumb dominant color
	 * @param w The picture and the tumb with
	 * @param h The picture and the tumb height
     */
	public DQObjectPicture(String id, String dominantColor, int w, int h) {
		// The URL is built only for a non-null id. With a null id, url stays null.
		this.id = id;
		this.dominantColor = dominantColor;
		this.w = w;
		this.h = h;
		thumbnail = null;
		picture = null;
		if (id != null)
			this.url = "http://server-api.vendor.example/api/v1/picture/" + this.id;
	}

	/** Starts the request to retrieve the thumbnail
	 * @param listener The DQObjectPictureListener to notify of the receiving picture
	 * @return True if the request is started or false if there is something wrong*/
	public boolean requestThumbDrawable(DQObjectPictureListener listener) {
		// Both request methods overwrite this single listener field, so only the most recent
		// caller is notified for any in-flight request.
		this.listener = listener;
		return new DQObjectPictureRequest(this, DQObjectPictureRequest.REQ_THUMB, this).performRequest();
	}

	/** Starts the request to retrieve the picture
	 * @param listener The DQObjectPictureListener to notify of the receiving picture
	 * @return True if the request is started or false if there is something wrong*/
	public boolean requestPicDrawable(DQObjectPictureListener listener) {
		this.listener = listener;
		return new DQObjectPictureRequest(this, DQObjectPictureRequest.REQ_PICTURE,
				this).performRequest();
	}

	public String getDominantColor() {
		return dominantColor;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	@Override
	public void onPictureReceived(DQObjectPicture objectPicture,
								  Drawable drawable) {
		picture = drawable;
		if(listener != null){
			listener.onPicReceived(objectPicture, drawable);
		}
	}

	@Override
	public void onRequestError(DQObjectPicture objectPicture,
			DQObjectPictureRequest request, DQError error) {
		if (listener != null) {
			// Every request type other than REQ_THUMB, including REQ_PICTURE, is reported through
			// onPicRequestError.
			if (request.getRequestType() != DQObjectPictureRequest.REQ_THUMB)
				listener.onPicRequestError(objectPicture, error);
			else
				listener.onThumbRequestError(objectPicture, error);
		}
	}
}
