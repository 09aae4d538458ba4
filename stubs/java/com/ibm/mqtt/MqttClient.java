/* Stand-in for the IBM wmqtt client library, which is not served: hands on to Eclipse Paho mqttv3. */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT client for a broker URL such as tcp://host:1883. The Paho client is made on connect,
 * when the client id is known; messages and a lost connection go to the registered handler.
 */
public class MqttClient implements IMqttClient {

	private final String url;
	private final MqttClientPersistence persistence;
	private volatile org.eclipse.paho.client.mqttv3.MqttClient client;
	private volatile MqttSimpleCallback handler;

	/** A null persistence keeps in-flight messages in memory. */
	public static IMqttClient createMqttClient(String url, MqttClientPersistence persistence) {
		return new MqttClient(url, persistence);
	}

	private MqttClient(String url, MqttClientPersistence persistence) {
		this.url = url;
		this.persistence = persistence != null ? persistence : new MemoryPersistence();
	}

	@Override
	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		try {
			org.eclipse.paho.client.mqttv3.MqttClient c = client;
			if (c == null || !c.getClientId().equals(clientId)) {
				terminate();
				c = new org.eclipse.paho.client.mqttv3.MqttClient(url, clientId, persistence);
				c.setCallback(callback);
				client = c;
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			c.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public int subscribe(String[] topics, int[] qos) throws MqttException {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		if (c == null) {
			throw new MqttException(new IllegalStateException("not connected"));
		}
		try {
			// Paho's blocking client waits here until the broker acknowledges the subscription,
			// whereas wmqtt's subscribe returns the message id at once and reports the
			// acknowledgement later through its advanced callback.
			return c.subscribeWithResponse(topics, qos).getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void registerSimpleHandler(MqttSimpleCallback handler) {
		this.handler = handler;
	}

	@Override
	public boolean isConnected() {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		return c != null && c.isConnected();
	}

	@Override
	public void disconnect() throws MqttPersistenceException {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		if (c != null && c.isConnected()) {
			try {
				c.disconnect();
			} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
				throw new MqttPersistenceException(e);
			}
		}
	}

	@Override
	public void terminate() {
		org.eclipse.paho.client.mqttv3.MqttClient c = client;
		client = null;
		if (c != null) {
			try {
				if (c.isConnected()) {
					c.disconnectForcibly();
				}
				c.close();
			} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
				e.printStackTrace();
			}
		}
	}

	private final MqttCallback callback = new MqttCallback() {
		@Override
		public void connectionLost(Throwable cause) {
			MqttSimpleCallback h = handler;
			try {
				if (h != null) {
					h.connectionLost();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			MqttSimpleCallback h = handler;
			try {
				if (h != null) {
					h.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	};
}
