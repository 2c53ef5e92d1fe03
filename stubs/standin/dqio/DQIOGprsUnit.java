/*
 * Stand-in for a DQIO GPRS unit: a DQIO unit that reaches the app through an MQTT broker (its
 * own MQTT client, here Paho's plain Java client). As the SDK's MqttHardwareModule fixes it, each
 * property is a topic "serial/name": the unit publishes the value there as text (retained, so a
 * subscriber gets it at once) and takes writes on "serial/name/command", whose text becomes the
 * property's new value, published again.
 */
package standin.dqio;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class DQIOGprsUnit implements MqttCallback {

	private final String serial;
	private final MqttAsyncClient client;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private DQIOGprsUnit(String brokerUri, String serial) throws MqttException {
		this.serial = serial;
		client = new MqttAsyncClient(brokerUri, "dqio-" + serial, new MemoryPersistence());
		client.setCallback(this);
	}

	/** Connects the unit to the broker and publishes its values */
	public static DQIOGprsUnit attach(String brokerUri, String serial, Map<String, String> values) {
		try {
			DQIOGprsUnit unit = new DQIOGprsUnit(brokerUri, serial);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			unit.client.connect(options).waitForCompletion(5000);
			unit.client.subscribe(serial + "/+/command", 1).waitForCompletion(5000);
			for (Map.Entry<String, String> e : values.entrySet())
				unit.setValue(e.getKey(), e.getValue());
			return unit;
		} catch (MqttException e) {
			throw new IllegalStateException("cannot attach the DQIO GPRS stand-in", e);
		}
	}

	/** Sets a property, as its input would, and publishes it */
	public synchronized void setValue(String name, String value) throws MqttException {
		values.put(name, value);
		client.publish(serial + "/" + name, value.getBytes(), 1, true);
	}

	public synchronized String getValue(String name) {
		return values.get(name);
	}

	/** Clears its retained values from the broker and disconnects */
	public synchronized void detach() throws MqttException {
		for (String name : values.keySet())
			client.publish(serial + "/" + name, new byte[0], 1, true).waitForCompletion(5000);
		client.disconnect().waitForCompletion(5000);
		client.close();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException {
		String[] parts = topic.split("/");
		if (parts.length == 3 && parts[0].equals(serial) && parts[2].equals("command"))
			setValue(parts[1], new String(message.getPayload()));
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
