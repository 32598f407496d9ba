/*
 * Stand-in for the Windows registry JNI library (com.ice.jni.registry), whose native part
 * cannot load here. Keys and values are read from a text file in regedit's export format
 * ("[HKEY_CURRENT_USER\Software\...]" headers, "name"=dword:00000001, "name"="text",
 * @="..." for the default value), whose path the system property "registry.file" names.
 * Only the members that utils.ProxyUtils calls are here.
 */
package com.ice.jni.registry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registry {

	public static final RegistryKey HKEY_CLASSES_ROOT = new RegistryKey("HKEY_CLASSES_ROOT");
	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

	//returns the key below topKey, or null when there is no file or no such key
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) throws Exception {
		// Unlike the library, which throws NoSuchKeyException for a missing key, this stub returns
		// null; the access argument is ignored.
		String fileName = System.getProperty("registry.file");
		if (fileName == null || !new File(fileName).isFile())
			return null;
		byte[] bytes = Files.readAllBytes(Paths.get(fileName));
		//regedit writes UTF-16 with a byte order mark; REGEDIT4 files are plain text
		String text = bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE
				? new String(bytes, StandardCharsets.UTF_16) : new String(bytes, StandardCharsets.UTF_8);
		String name = topKey.getName() + "\\" + keyName.replaceAll("^\\\\+|\\\\+$", "");
		RegistryKey key = null;
		Matcher value = Pattern.compile("(?:@|\"(.*?)\")=(.*)").matcher("");
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("[")) {
				if (key != null)
					break;
				if (line.equalsIgnoreCase("[" + name + "]"))
					key = new RegistryKey(name);
			}
			else if (key != null && value.reset(line).matches()) {
				//@ names the default value, whose name is empty
				String valueName = value.group(1) == null ? "" : value.group(1);
				String data = value.group(2);
				if (data.toLowerCase().startsWith("dword:"))
					key.putValue(valueName, new RegDWordValue((int) Long.parseLong(data.substring(6), 16)));
				else if (data.length() > 1 && data.startsWith("\"") && data.endsWith("\""))
					key.putValue(valueName, new RegStringValue(data.substring(1, data.length() - 1).replaceAll("\\\\(.)", "$1")));
			}
		}
		return key;
	}
}
