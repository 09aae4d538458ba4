/* Stand-in for the IBM wmqtt client library, which is not served: hands on to Eclipse Paho mqttv3. */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {

	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
