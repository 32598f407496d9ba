/*
 * Stand-in for the Windows registry JNI library's key (com.ice.jni.registry): a key read
 * by Registry.openSubkey from a regedit export file, with its values by name.
 */
package com.ice.jni.registry;

import java.util.Map;
import java.util.TreeMap;

public class RegistryKey {

	private String name;
	private Map<String, RegistryValue> values = new TreeMap<String, RegistryValue>(String.CASE_INSENSITIVE_ORDER);

	RegistryKey(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	void putValue(String valueName, RegistryValue value) {
		values.put(valueName, value);
	}

	//the key's unnamed value, null when it has none or it is not a string
	public String getDefaultValue() {
		RegistryValue value = values.get("");
		return value instanceof RegStringValue ? ((RegStringValue) value).getData() : null;
	}

	//the named value, null when the key has none
	public RegistryValue getValue(String valueName) {
		return values.get(valueName);
	}

	/**
	 * Empty here; the library's closeKey releases the native key handle.
	 */
	public void closeKey() {
	}
}
