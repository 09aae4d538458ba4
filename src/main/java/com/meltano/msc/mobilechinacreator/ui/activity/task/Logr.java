/*
 * Debug logging methods with empty bodies; calls produce no output.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

final class Logr {

	public static void d(String message) {
	}

	public static void d(String message, Object... args) {
	}
	
}
