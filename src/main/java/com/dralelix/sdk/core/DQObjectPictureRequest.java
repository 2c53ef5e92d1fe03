package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/** Manage the requests of the picture and of the thumbnail with timer*/
class DQObjectPictureRequest implements RemoteRequestListener {

	/** Constant indicating a thumbnail request*/
    public static final int REQ_THUMB   = 0;
	/** Constant indicating a picture request*/
    public static final int REQ_PICTURE = 1;

	private static final String TAG = "DQObjectPictureRequest";

	/** To notify the successful received drawable or the error signalize*/
    DQObjectPictureRequestListener listener = null;
	/** The DQObjectPicture associated to the requested drawable */
    private DQObjectPicture dqObjectPicture = null;
	/** The remote request to construct */
    private RemoteRequest request = null;
	/** The timer to manage the HTTP GET request*/
    private DQObjectPictureRequestTimersHendler timers = null;
	/** To identify if it is a request for drawable thumbnail (REQ_THUMB) or picture (REQ_PICTURE) */
    private int requestType;
	/** The request timeout in milliseconds */
    private int requestTimeout;

    /** This interface signals the listener that the drawable has been received or that has run out of time
     * Client must implements this interface and supports the respective callback method as needed, depending on the type of request.
     */
    interface DQObjectPictureRequestListener {
        void onPictureReceived(DQObjectPicture objectPicture, Drawable drawable);
        void onRequestError(DQObjectPicture objectPicture, DQObjectPictureRequest request, DQError error);
    }

    /**
     * For REQ_THUMB or an unknown type, request stays null, so performRequest() returns false and
     * nothing is sent. Every type uses T_DEFAULT_REQ, 10 s.
     */
    DQObjectPictureRequest(DQObjectPicture objectPicture, int requestType, DQObjectPictureRequestListener listener) {
		this.listener = listener;
        this.dqObjectPicture = objectPicture;
        timers = new DQObjectPictureRequestTimersHendler(this, objectPicture);
        requestTimeout = DQObjectPictureRequestTimersHendler.T_DEFAULT_REQ;
        this.requestType = requestType;
        switch (this.requestType) {
        	case REQ_THUMB:
		        request = null;
		        break;
	        case REQ_PICTURE:
                request = new RemoteRequest(new HttpGet("http://server-api.vendor.example/api/v1/picture/"
                        + objectPicture.id), this);
		        requestTimeout = DQObjectPictureRequestTimersHendler.T_DEFAULT_REQ;
		        break;
	        default:
		        request = null;
		        break;
        }
    }

    /**Return the request type setted in the constructor as thumbnail or picture
     */
    int getRequestType() {
    	return requestType;
    }

    /**Function called to start the request of thumbnail or picture
     * @return True if the request is started, false otherwise.
     */
    boolean performRequest() {
	    if(request == null){
		    return false;
	    }
        // The HTTP request is started first, then the timeout is armed on the main looper.
        request.performRequest();
        timers.startRequestTimer(requestTimeout);
        return true;
    }

    @Override
    public void onResponseReceived(String url, HttpResponse response) {
    	// Cancel the timeout before decoding, so the timer does not also report an error after a
    	// response has arrived.
    	timers.stopRequestTimer();
    	Drawable drawable;
    	try{
    		// A missing entity or a stream error is caught and reported with code
    		// Integer.MAX_VALUE and the exception message.
    		drawable = Drawable.createFromStream(response.getEntity().getContent(), "dqobj-" + dqObjectPicture.id);
    		listener.onPictureReceived(dqObjectPicture, drawable);
    	}catch(Exception e){
    		listener.onRequestError(dqObjectPicture, this, new DQError(DQError.E_GENERIC, e.getMessage()));
    	}
    }

    @Override
    public void onRequestFailed(String url, String reason) {
        DQError error = new DQError(DQError.E_GENERIC, reason);
        listener.onRequestError(dqObjectPicture, this, new DQError(DQError.E_GENERIC, error.getMessage()));
    }

	/** The timer handler for the DQObjectPictureRequest*/
    class DQObjectPictureRequestTimersHendler {
	    private Handler dqObjectPictureRequestHandler = null;
	    private DQObjectPictureRequestTimeoutRunnable dqObjectPictureRequestRunnable = null;

	    /**
	     * Values are in milliseconds and are passed to postDelayed.
	     */
	    static final int T_DEFAULT_REQ = 10000; //10 seconds timeout for the default requests
	    static final int T_PICTURE_REQ = 20000; //20 seconds timeout for the picture download
	    static final int T_THUMB_REQ = T_DEFAULT_REQ; //10 seconds timeout for the thumbnail download

	    private DQObjectPictureRequestTimersHendler() {}

	    DQObjectPictureRequestTimersHendler(DQObjectPictureRequest request, DQObjectPicture picture) {
		    dqObjectPictureRequestRunnable = new DQObjectPictureRequestTimeoutRunnable(request, picture);
		    // Main looper, so timeout errors reach the listener on the UI thread.
		    dqObjectPictureRequestHandler = new Handler(Looper.getMainLooper());
	    }

        /**
         * Removing first makes a restart reset the deadline instead of queueing a second timeout.
         */
        private void startTimer(Handler handler, DQObjectPictureRequestTimeoutRunnable runnable, int timeout) {
	        handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, timeout);
        }

	    void startRequestTimer(int timeout) {
		    startTimer(dqObjectPictureRequestHandler, dqObjectPictureRequestRunnable, timeout);
	    }

	    void stopRequestTimer() {
		    dqObjectPictureRequestHandler.removeCallbacks(dqObjectPictureRequestRunnable);
	    }

	    class DQObjectPictureRequestTimeoutRunnable implements Runnable {
		    protected final DQObjectPictureRequest request;
		    protected final DQObjectPicture picture;

		    DQObjectPictureRequestTimeoutRunnable(DQObjectPictureRequest request, DQObjectPicture picture) {
			    this.request = request;
			    this.picture = picture;
		    }

		    @Override
		    public void run() {
			    if (request.listener != null) {
				    // Code 1 marks a timeout, as distinct from Integer.MAX_VALUE used for HTTP and
				    // decoding failures.
				    request.listener.onRequestError(picture, request, new DQError(DQError.E_TIMEOUT, " DQObjectPictureRequest.performRequest()"));
			    }
		    }
	    }
    }
}
