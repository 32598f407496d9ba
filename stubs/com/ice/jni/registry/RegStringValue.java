/*
 * Stand-in for the Windows registry JNI library's string value (com.ice.jni.registry).
 */
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {

	private String data;

	RegStringValue(String data) {
		super(1);
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
