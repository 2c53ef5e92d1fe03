/*
 * Discovery runs over one asynchronous broker client. startDiscovering creates the client and
 * connects it, the connect callback subscribes to every two-level topic, and onTopic checks each
 * arriving topic and reports a new serial to the listener. The client field and the set of
 * reported serials are shared between caller threads and the client's callback threads, so each
 * method that touches them locks the discoverer. stopDiscovering disconnects and clears the
 * client, so a later start builds a fresh one.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.HashSet;
import java.util.Set;

/**
 * Discoverer 3, for units reached through the MQTT broker (MqttHardwareModule). A unit publishes
 * its properties on topics "serial/property" (the topics MqttHardwareModule subscribes to); while
 * discovering, this listens to every such topic on the broker (same address and options as
 * MqttHardwareModule) and reports each serial of an MQTT unit (16 characters, '1' at index 3,
 * as ServerRequests routes them) once.
 */
class MqttDiscoverer extends Discoverer {

    private static final String TAG = "MqttDiscoverer";

    private MqttAsyncClient client;
    /**
     * Serials already reported in the current round; it is emptied on each start, so a unit seen
     * again in a new round is reported again.
     */
    private final Set<String> reported = new HashSet<>();

    MqttDiscoverer(DiscovererListener listener) {
        super(listener);
    }

    @Override
    public synchronized void startDiscovering() {
        // A client already exists, connecting or connected, so a second start does nothing;
        // stopDiscovering or a failed connect sets it back to null.
        if (client != null) {
            return;
        }
        reported.clear();
        try {
            // A random client id and memory-only persistence, so nothing of the session outlives
            // the client.
            final MqttAsyncClient c = new MqttAsyncClient(MqttHardwareModule.getBrokerUri(),
                    MqttClient.generateClientId(), new MemoryPersistence());
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    DQLog.w(TAG, "Connection to the broker lost: {}", cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Only the topic is used; the message body is ignored.
                    onTopic(topic);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            c.connect(MqttHardwareModule.getConnectOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // '+/+' matches every topic of exactly two levels, such as
                        // serial/property.
                        c.subscribe("+/+", 0);
                    } catch (MqttException e) {
                        listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT subscribe failed: " + e.getMessage()));
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // The field is cleared only if it still holds this client, so the failed
                    // connect of an old client can't clear one made by a later start.
                    synchronized (MqttDiscoverer.this) {
                        if (client == c) {
                            client = null;
                        }
                    }
                    listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT broker not reached: " + exception.getMessage()));
                }
            });
            // startDiscovering holds the lock until this assignment is done, so the failure
            // callback's synchronized check can only run afterwards and finds client == c.
            client = c;
        } catch (MqttException | NoClassDefFoundError e) {
            listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT discoverer can't start: " + e.getMessage()));
        }
    }

    synchronized void onTopic(String topic) {
        String[] elements = topic.split("/");
        // Example: "xyz1abcdefghijkl/temp" splits into 2 elements and the serial has 16 characters
        // with '1' at index 3; HashSet.add returns true only the first time, so the serial is
        // reported once, while "a/b/c" or a 15-character serial is ignored.
        if (elements.length == 2 && elements[0].length() == 16 && elements[0].charAt(3) == '1'
                && reported.add(elements[0])) {
            listener.onDQUnitDiscovered(elements[0], new MqttIdentifier(elements[0]));
        }
    }

    @Override
    public synchronized void stopDiscovering() {
        if (client == null) {
            return;
        }
        try {
            // If the disconnect fails, the exception is logged and the client is dropped anyway.
            client.disconnect();
        } catch (MqttException e) {
            DQLog.w(TAG, "Disconnecting from the broker: {}", e.getMessage());
        }
        client = null;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Mqtt;
    }

    @Override
    public Integer getIdentifier() {
        return 3;
    }
}
