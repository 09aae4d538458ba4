/* Stand-in for the IBM wmqtt client library, which is not served: hands on to Eclipse Paho mqttv3. */
package com.ibm.mqtt;

/**
 * Told of each message on a subscribed topic and of a lost connection.
 */
public interface MqttSimpleCallback {

	void connectionLost() throws Exception;

	void publishArrived(String topic, byte[] payload, int qos, boolean retained) throws Exception;
}
