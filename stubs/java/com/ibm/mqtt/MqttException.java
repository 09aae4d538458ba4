/* Stand-in for the IBM wmqtt client library, which is not served: hands on to Eclipse Paho mqttv3. */
package com.ibm.mqtt;

public class MqttException extends Exception {

	public MqttException(Throwable cause) {
		super(cause);
	}
}
