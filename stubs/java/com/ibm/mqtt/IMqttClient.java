/* Stand-in for the IBM wmqtt client library, which is not served: hands on to Eclipse Paho mqttv3. */
package com.ibm.mqtt;

/**
 * An MQTT client: connect, subscribe, receive through the registered handler, disconnect.
 */
public interface IMqttClient {

	void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;

	/** Subscribes each topic at the QoS beside it; returns the message id of the subscription. */
	int subscribe(String[] topics, int[] qos) throws MqttException;

	void registerSimpleHandler(MqttSimpleCallback handler);

	boolean isConnected();

	void disconnect() throws MqttPersistenceException;

	/** Frees the client; it is not used again. */
	void terminate();
}
