/*
 * Finds the user's HTTP proxy type, host and port from browser settings. getBrowserProxyInfo
 * chooses a route by OS name. On Windows it reads the registry's http open command to choose
 * between Internet Explorer registry settings and Firefox; elsewhere it goes straight to Firefox.
 * The Firefox route finds profiles.ini, takes the first profile's folder, and reads its prefs.js
 * user_pref lines through isKeyword, parseValue, parseInt and parseString. Failures on either
 * route end in null rather than an exception.
 */
package utils;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProxyUtils {
	public static BrowserProxyInfo getBrowserProxyInfo(){
		// Windows is detected by an os.name prefix of "windows", compared case-insensitively.
		if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
			return getWindowsBrowserProxyInfo();
		else
			return getFireFoxProxyInfo();
	}
	
	private static BrowserProxyInfo getWindowsBrowserProxyInfo(){
		String browserType = "IE";
		try{
			// The default value of this key is the command line used to open http links; if it
			// contains "firefox" in any case, Firefox settings are read instead.
			RegistryKey k = Registry.openSubkey(Registry.HKEY_CLASSES_ROOT,"\\http\\shell\\open\\command\\",0);
			if (k != null){
				String firefoxPath = k.getDefaultValue();
				if(firefoxPath != null && firefoxPath.toLowerCase().indexOf("firefox") != -1)
					browserType = "FIREFOX";
				k.closeKey();
			}
		}
		catch (Exception exc)
		{
			// A registry failure here returns null without trying either browser.
			return null;
		}
		if(browserType.equals("FIREFOX"))
			return getFireFoxProxyInfo();
		
		BrowserProxyInfo browserProxyInfo = new BrowserProxyInfo();
		// Type 0 stays when ProxyEnable is not "1"; type 1 marks the proxy as enabled and is set
		// before ProxyServer is read.
		browserProxyInfo.setType(0);
		String value = null;
		try
		{
			String ip_port = null;
			RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\",0);
			if (k != null)
			{
				value = getRegistryValue(k, "ProxyEnable");
				// A DWORD of 1 comes back as "1"; a value of another type comes back null, and
				// this call then throws, which the catch turns into null.
				if(value.equalsIgnoreCase("1"))
				{
					browserProxyInfo.setType(1);
					ip_port = getRegistryValue(k, "ProxyServer");
					if(ip_port != null)
					{
						// Splits on the last colon, so "host:8080" gives host "host" and port
						// 8080; a value without a colon gives -1 and substring(0, -1) throws,
						// which the catch turns into null.
						int colon = ip_port.lastIndexOf(":");
						String port = ip_port.substring(colon+1);
						browserProxyInfo.setHttpHost(ip_port.substring(0, colon));
						browserProxyInfo.setHttpPort(Integer.parseInt(port));
					}
				}
				k.closeKey();
			}
			return browserProxyInfo;
		}
		catch (Exception exc)
		{
			return null;
		}
	}
	
	
	/**
	 * Gives the value as text: DWORD data through String.valueOf, string data as stored, and null
	 * for any other type.
	 */
	private static String getRegistryValue(RegistryKey k,String valueName) throws Exception
	{
		RegistryValue rv = k.getValue(valueName);
		// 4 = REG_DWORD, 1 = REG_SZ
		if (rv.getType() == 4)
			return String.valueOf(((RegDWordValue)rv).getData());
		else if(rv.getType() == 1)
			return ((RegStringValue)rv).getData();
		return null;
	}
	
	
	private static BrowserProxyInfo getFireFoxProxyInfo(){
		try
		{
			File file = null;
			String directory = null;
			// On Windows the Firefox folder is built from the AppData shell folder; if the key or
			// AppData value is missing, directory stays null.
			if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
			{
				RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\",0);
				if (k != null)
				{
					directory = getRegistryValue(k,"AppData");
					if(directory != null)
						directory += "\\mozilla\\firefox\\";
				}
			}
			else
			{
				directory = System.getProperty("user.home") + "/.mozilla/firefox/";
			}
			
			File fileProfileConf = new File(directory+"profiles.ini");
			if(!fileProfileConf.exists())
				return null;
			FileInputStream inputStream = new FileInputStream(fileProfileConf);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream,"ISO-8859-1");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = "";
			boolean profile0 = false;
			boolean isRelative = false;
			String path = null;
			while ((line = bufferedReader.readLine()) != null)
			{  
				// Lines before the "[Profile0]" header are skipped; reading stops at the next
				// section header.
				if(line.trim().toLowerCase().equals("[profile0]"))
				{
					profile0 = true;
					continue;
				}
				if(!profile0)
					continue;
				if(line.trim().startsWith("["))
					break;
				// Keys are matched case-insensitively at the start of the line, and the value is
				// the rest of the line after the key.
				if(line.toLowerCase().startsWith("isrelative=") || line.toLowerCase().startsWith("path="))
				{
					if(line.toLowerCase().startsWith("isrelative="))
					{
						try
						{
							// Any nonzero number counts as relative; a non-numeric value counts as
							// absolute.
							int i = Integer.parseInt(line.substring("isrelative=".length()));
							isRelative = i != 0;
						}
						catch(Exception e)
						{
							isRelative = false;
						}
					}
					if(line.toLowerCase().startsWith("path="))
					{
						path = line.substring("path=".length());
					}
					// Stops at the first relative path in the first profile section; an absolute
					// path keeps scanning to the end of that section.
					if(path != null && isRelative)
						break;
				}
			}
					
			bufferedReader.close();
			
			// A relative path is joined to the Firefox folder, so folder
			// "/home/u/.mozilla/firefox/" and path "abc.default" give
			// "/home/u/.mozilla/firefox/abc.default/prefs.js"; an absolute path is used as
			// written.
			if(isRelative)
				file = new File(directory+path+System.getProperty("file.separator")+"prefs.js");
			else
				file = new File(path+System.getProperty("file.separator")+"prefs.js");
			
			if(file != null && file.exists())
			{
				BrowserProxyInfo browserProxyInfo = new BrowserProxyInfo();
				// Version 6.0 is passed, which brings in the Windows defaults applied after
				// parsing.
				parseMozillaFile(file, browserProxyInfo, 6.0f);
				return browserProxyInfo;
			}
			else
				throw new Exception("cannot find settings");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Sets type, host and port on the given object as each matching user_pref line is read, so a
	 * later line for the same key overwrites an earlier one; afterwards it fills unset values by
	 * OS and version.
	 */
	protected static void parseMozillaFile(File mozillaFile, BrowserProxyInfo browserProxyInfo, float browserVersion) throws Exception{
		
		BufferedReader input = null;
		String proxyHost = null;
		int proxyType = -1;
		int proxyPort = -1;
		try{
			
			input = new BufferedReader( new InputStreamReader( new FileInputStream( mozillaFile ) ,"ISO-8859-1") );
			String line = null;
			while( ( line = input.readLine() ) != null ){
				if(!line.startsWith("user_pref"))
					continue;
				
				// isKeyword matches the quoted key exactly, so "network.proxy.http" does not
				// match the "network.proxy.http_port" line and the branch order does not matter.
				if(isKeyword(line,"network.proxy.type")){
					proxyType = parseInt(line);
					browserProxyInfo.setType(proxyType);
				}
				else if(isKeyword(line,"network.proxy.http")){
					proxyHost = parseString(line);
					browserProxyInfo.setHttpHost(proxyHost);
				}
				else if(isKeyword(line,"network.proxy.http_port")){
					proxyPort = parseInt(line);
					browserProxyInfo.setHttpPort(proxyPort);
				}
			}
		}
		catch( IOException exc ){
			if(input != null)
			{
				try{
					input.close();
				}catch(IOException e){
				}
			}
		}
		 
		input.close();
		
		// && binds tighter than ||, so with no type line the type becomes 0 on Linux for version
		// 4.0 or above, or on Windows for versions from 4.0 up to but not including 5.0.
		if(proxyType == -1 && ( System.getProperty("os.name").equalsIgnoreCase("linux") && browserVersion>=4.0f||System.getProperty("os.name").indexOf("Windows") != -1 && browserVersion>= 4.0f &&  browserVersion< 5.0f)){
			browserProxyInfo.setType(0);
			return;
		}

		// On Windows at version 6.0 or above, a host with no valid port gets port 8080.
		if((proxyHost != null ) && (proxyPort == -1) && (System.getProperty("os.name").indexOf("Windows") != -1) && browserVersion >= 6.0f)	{
			browserProxyInfo.setHttpPort(8080);
			}


		// Same platform and version: with no type line, type 0 is set.
		if((System.getProperty("os.name").indexOf("Windows") != -1) && browserVersion >= 6.0f && proxyType == -1)
		{
			proxyType = 0;
			browserProxyInfo.setType(proxyType);
	 	}
	}
	
	/**
	 * Checks that the text just after the first "(" is the key in double quotes, so
	 * user_pref("network.proxy.type", 1); matches "network.proxy.type".
	 */
	private static boolean isKeyword(String line,String keyword){
		int i = line.indexOf("(");
		if(i != -1 && line.substring(i+1, line.length()).startsWith("\""+keyword+"\""))
			return true;
		return false;
	}

	/**
	 * Takes the trimmed text between the first comma and the last ")", so
	 * user_pref("network.proxy.type", 1); gives "1"; null if either mark is missing or nothing
	 * lies between them.
	 */
	private static String parseValue(String line){
		int i = line.indexOf(",");
		if(i != -1){
			int j = line.lastIndexOf(")");
			
			if(j != -1 && i+1 < j)
				return line.substring(i+1, j).trim();
		}
		return null;
	}

	/**
	 * -1 stands for a missing or non-numeric value, which parseMozillaFile treats as not set.
	 */
	private static int parseInt(String line){
		String value = parseValue(line);
		if(value != null){
			try{
				return Integer.parseInt(value);
			}catch(Exception e){
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Strips one pair of surrounding double quotes, so "\"host\"" gives host; an unquoted value
	 * gives null.
	 */
	private static String parseString(String line) {
		String value = parseValue(line);

		if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}

		return null;
	}
}
