/*
 * Stand-in for the Windows registry JNI library's DWORD value (com.ice.jni.registry).
 */
package com.ice.jni.registry;

public class RegDWordValue extends RegistryValue {

	private int data;

	RegDWordValue(int data) {
		super(4);
		this.data = data;
	}

	public int getData() {
		return data;
	}
}
