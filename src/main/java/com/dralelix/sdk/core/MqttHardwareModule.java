/*
 * Links a unit to an MQTT broker through the Paho Android client. It publishes property commands
 * for that unit, subscribes to its property topics and hands incoming messages to the listener as
 * raw bytes. connect() records the pending unit, starts an asynchronous broker connection with
 * this object as both message callback and action listener, and arms a ten-second timeout on the
 * main looper. onSuccess tells actions apart by the user-context string passed with each call: a
 * connect promotes connectingUnit to connectedUnit and cancels the timeout, while a disconnect
 * reports, clears both units and releases the client. writeData, subscribeToProperties and
 * unsubscribeToProperties all need a connected unit first.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.dralelix.sdk.utils.DQLog;

import java.util.Map;
import java.util.Set;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttHardwareModule extends HardwareModule implements MqttCallback, IMqttActionListener {

    private static final String TAG = "MqttHardwareModule";

    /**
     * Each async call passes one of these as its user context, and onSuccess and onFailure read it
     * back from the token to tell which action finished.
     */
    private static final String CONNECT_ACTION = "connect";
    private static final String DISCONNECT_ACTION = "disconnect";
    private static final String SUBSCRIBE_ACTION = "subscribe";
    private static final String UNSUBSCRIBE_ACTION = "unsubscribe";

    private MqttAndroidClient mClient;
    /**
     * connectingUnit is set by connect() before the broker answers, and connectedUnit is set only
     * when the connect action succeeds. Both are null while idle and are cleared together on
     * disconnect success or on a connect or disconnect failure.
     */
    private DQUnit connectingUnit = null;
    private DQUnit connectedUnit = null;
    private DQConnectivityType connectivityType = DQConnectivityType.Mqtt;
    private Handler connectionHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs when the connect timeout expires and tears the attempt down. disconnect() ignores its
     * argument and disconnects whichever client is current.
     */
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect(connectingUnit);
        }
    };


    /** System property that names the broker (default: the address below) */
    static final String BROKER_PROPERTY = "com.dralelix.sdk.mqtt.broker";

    /**
     * Read on every connect, so a property set before connect() takes effect for that connection;
     * the built-in default is used when the property is unset.
     */
    static String getBrokerUri() {
        return System.getProperty(BROKER_PROPERTY, "tcp://broker.example:1883");
    }

    /**
     * Builds fresh options for each connection. A clean session means the broker keeps no
     * subscriptions from earlier sessions, so subscribeToProperties must run again after each
     * connect; keep-alive is 10 seconds.
     */
    static MqttConnectOptions getConnectOptions() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName("mqtt-user");
        mqttConnectOptions.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setKeepAliveInterval(10);
        return mqttConnectOptions;
    }

    private boolean connectToBroker() {
        try {
            // Creates a new client with a random client id on every connect, replacing any
            // previous reference in mClient.
            mClient = new MqttAndroidClient(
                    SharedObjects.MAIN_INSTANCE.getAppCtx(),
                    getBrokerUri(),
                    MqttClient.generateClientId());
            MqttConnectOptions mqttConnectOptions = getConnectOptions();
            // Set before connect() so that connectionLost and messageArrived are routed here from
            // the first message.
            mClient.setCallback(this);
            mClient.connect(mqttConnectOptions, CONNECT_ACTION, this);
            // connection timeout, cancelled in onSuccess once connected
            connectionHandler.postDelayed(connectionRunnable, 10000L);
        } catch (Exception e) {
            // Any failure here, including DQNullContextException from getAppCtx() when no context
            // has been set yet, is reported only as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * true only means the disconnect request was issued. The listener is told and state is cleared
     * later, in onSuccess or onFailure for the disconnect action.
     */
    private boolean disconnectFromBroker() {
        if (mClient == null) {
            return false;
        }
        try {
            mClient.disconnect(DISCONNECT_ACTION, this);
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /** Releases the client's receiver and its binding to MqttService, and drops the client */
    private void releaseClient() {
        if (mClient != null) {
            mClient.unregisterResources();
            mClient = null;
        }
    }


    @Override
    public Integer getIdentifier() {
        // Matches the key 3 under which SharedObjects registers this module, so loadModule's
        // duplicate check by identifier finds it.
        return 3;
    }


    @Override
    public boolean connect(DQUnit unit) {
        // already connecting to or connected with the specified unit
        if (connectingUnit == unit || connectedUnit == unit) {
            // Identity comparison, so calling connect() again for the same unit during or after
            // connecting starts no second client. While idle, a null unit also matches and returns
            // false.
            return false;
        }

        // check if unit is a Mqtt unit
        boolean canConnect = false;
        // A unit qualifies if any of its hardware identifiers is an MqttIdentifier. A unit without
        // one is refused before any state changes.
        for (HardwareIdentifier hi : unit.hardwareIdentifiers) {
            if (hi instanceof MqttIdentifier) {
                canConnect = true;
                break;
            }
        }
        if (!canConnect) {
            return false;
        }

        // Set before connecting so that the timeout runnable and the connect success handler both
        // see this unit.
        connectingUnit = unit;

        // mqtt units always use a NullCrypter
        unit.crypter = new NullCrypter();

        return connectToBroker();
    }


    @Override
    public boolean disconnect(DQUnit unit) {
        // The unit argument is not used: the current client is disconnected, and the result only
        // says whether the request was issued.
        return disconnectFromBroker();
    }


    @Override
    public boolean sendData(DQUnit unit, byte[] data) {
        // Raw byte sending is not supported on this transport and always reports false; property
        // writes go through writeData.
        return false;
    }


    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }


    /**
     * Publishes each map entry to objectId/key/command with the value lowercased, QoS 1 and not
     * retained. For objectId "u7" and {"Power":"ON"}, the topic is "u7/Power/command" and the
     * payload is "on". It stops at the first publish that throws, and entries published before
     * that stay sent.
     */
    boolean writeData(DQUnit unit, Map<String, String> propertiesMap) {
        if (propertiesMap == null) {
            DQLog.e(TAG, "Trying to write something null");
            return false;
        }

        // Identity check: only the unit promoted in onSuccess may be written to.
        if (unit != connectedUnit) {
            DQLog.e(TAG, "Trying to write to a unit different to the connected");
            return false;
        }

        Set<String> propKeys = propertiesMap.keySet();
        for (String key : propKeys) {
            String value = propertiesMap.get(key);

            try {
                mClient.publish(unit.objectId + "/" + key + "/command", value.toLowerCase().getBytes(), 1, false);
            } catch (MqttException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }


    /**
     * Subscribes to objectId/property for every name in one request, all at QoS 0. For unit "u7",
     * ["temp","hum"] becomes "u7/temp" and "u7/hum". true only means the request was sent; its
     * outcome arrives in onSuccess or onFailure.
     */
    boolean subscribeToProperties(String[] properties) {
        if (mClient == null || connectedUnit == null || !mClient.isConnected()) {
            return false;
        }
        String unitId = connectedUnit.objectId + "/";
        String[] propArray = new String[properties.length];
        int[] qosArray = new int[properties.length];
        for (int i = 0; i < properties.length; i++) {
            propArray[i] = unitId + properties[i];
            qosArray[i] = 0;
        }

        try {
            mClient.subscribe(propArray, qosArray, SUBSCRIBE_ACTION, this);
        } catch (MqttException e) {
            DQLog.e(TAG, "Subscribe error: " + e.getMessage());
            // Besides returning false, this sends the listener a generic error for the connected
            // unit.
            listener.onHardwareError(this, connectedUnit, new DQError(DQError.E_GENERIC, e.getMessage()));
            return false;
        }

        return true;
    }


    /**
     * Mirrors subscribeToProperties: it builds the same objectId/property topics without QoS and
     * reports a thrown MqttException the same way.
     */
    boolean unsubscribeToProperties(String[] properties) {
        if (mClient == null || connectedUnit == null || !mClient.isConnected()) {
            return false;
        }
        String unitId = connectedUnit.objectId + "/";
        String[] propArray = new String[properties.length];
        for (int i = 0; i < properties.length; i++) {
            propArray[i] = unitId + properties[i];
        }

        try {
            mClient.unsubscribe(propArray, UNSUBSCRIBE_ACTION, this);
        } catch (MqttException e) {
            DQLog.e(TAG, "Unubscribe error: " + e.getMessage());
            listener.onHardwareError(this, connectedUnit, new DQError(DQError.E_GENERIC, e.getMessage()));
            return false;
        }

        return true;
    }


    @Override
    public boolean isAvailable() {
        // No local hardware is needed, so the module always reports itself available.
        return true;
    }


    @Override
    public void connectionLost(Throwable cause) {
        DQLog.d(TAG, "connectionLost");
        // disconnect if we're connected, so we inform the listener that we're now disconnected
        if (connectedUnit != null) {
            disconnect(connectedUnit);
        }
    }


    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        DQLog.d(TAG, "messageArrived");

        // Only two-segment topics led by the connected unit's objectId are forwarded, which
        // matches what subscribeToProperties builds. "u7/temp" passes, while "u7/temp/command" and
        // "u8/temp" are dropped.
        String[] elements = topic.split("/");
        if (elements.length != 2 || !elements[0].equals(connectedUnit.objectId)) {
            return;
        }

        // The payload is prefixed with the topic and a slash, so payload "21" on "u7/temp" reaches
        // the listener as the bytes of "u7/temp/21". The topic is encoded with the platform
        // default charset.
        byte[] topicBytes = (topic + "/").getBytes();
        byte[] fakeData = new byte[topicBytes.length + message.getPayload().length];
        System.arraycopy(topicBytes, 0, fakeData, 0, topicBytes.length);
        System.arraycopy(message.getPayload(), 0, fakeData, topicBytes.length, message.getPayload().length);
        listener.onDataReceived(this, connectedUnit, fakeData);
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        DQLog.d(TAG, "deliveryComplete");
    }


    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        DQLog.d(TAG, "onSuccess");
        // The user-context string is mapped to a local code first. A context matching none of the
        // four leaves -1, and no case below runs.
        final int CONNECT = 0, DISCONNECT = 1, SUBSCRIBE = 2, UNSUBSCRIBE = 3;
        int action = -1;
        switch ((String) asyncActionToken.getUserContext()) {
            case CONNECT_ACTION:
                action = CONNECT;
                break;
            case DISCONNECT_ACTION:
                action = DISCONNECT;
                break;
            case SUBSCRIBE_ACTION:
                action = SUBSCRIBE;
                break;
            case UNSUBSCRIBE_ACTION:
                action = UNSUBSCRIBE;
                break;
        }

        switch (action) {
            case CONNECT:
                // Cancelling the timeout first keeps it from disconnecting the connection that
                // just succeeded.
                connectionHandler.removeCallbacks(connectionRunnable);
                connectedUnit = connectingUnit;
                listener.onConnection(this, connectedUnit);
                break;
            case DISCONNECT:
                // The listener is told before the fields are cleared, so it still receives the
                // unit that was connected.
                listener.onDisconnection(this, connectedUnit);
                connectedUnit = null;
                connectingUnit = null;
                releaseClient();
                break;
            case SUBSCRIBE:
                break;
            case UNSUBSCRIBE:
                break;
        }
    }


    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        listener.onHardwareError(this, connectingUnit, new DQError(exception.getMessage()));
        // A refused subscribe or unsubscribe leaves the link up: the error above has the unit
        // disconnect through disconnect(), whose success reports the disconnection
        Object action = asyncActionToken.getUserContext();
        if (SUBSCRIBE_ACTION.equals(action) || UNSUBSCRIBE_ACTION.equals(action)) return;
        // For connect and disconnect failures, state is reset without calling onDisconnection. A
        // timeout still pending afterwards finds mClient null, and its disconnect returns false.
        connectingUnit = null;
        connectedUnit = null;
        releaseClient();
    }
}
