/*
 * Stand-in for the Windows registry JNI library's value (com.ice.jni.registry): a value
 * and its registry type (1 string, 4 DWORD).
 */
package com.ice.jni.registry;

public class RegistryValue {

	private int type;

	RegistryValue(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
