package utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import main.Base;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//proxy settings from the arguments, from a Firefox profile and from Internet Explorer's registry settings
public class ProxySettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Properties saved;
	private HttpServer proxy;
	//request line and Proxy-Authorization header of each request the proxy saw
	private List<String> seen = new ArrayList<String>();

	@Before
	public void save() throws IOException {
		// A copy is kept because the tests change user.home, os.name and registry.file, and
		// restore puts them all back.
		saved = (Properties) System.getProperties().clone();
		// Pointing user.home at the temporary folder makes the Firefox profiles be read from files
		// the tests write.
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty("os.name", "Linux");
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			byte[] body = "<update><version>12.0.3</version><file name=\"app.txt\"/></update>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
	}

	@After
	public void restore() {
		proxy.stop(0);
		System.setProperties(saved);
	}

	private void write(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private String prefs(String host, int port) {
		return "user_pref(\"network.proxy.http\", \"" + host + "\");\n"
				+ "user_pref(\"network.proxy.http_port\", " + port + ");\n"
				+ "user_pref(\"network.proxy.type\", 1);\n";
	}

	@Test
	public void updateGoesThroughTheProxyOfTheArguments() throws Exception {
		String port = String.valueOf(proxy.getAddress().getPort());
		// updates.test cannot resolve, so the request only succeeds through the proxy; the
		// arguments are host, port, user and password.
		Base.readXML("http://updates.test/", new String[] {"127.0.0.1", port, "user", "secret"});
		Base.getFiles("http://updates.test/", tmp.newFolder("update").getPath() + File.separator, new String[] {"127.0.0.1", port, "user", "secret"});

		assertEquals("12.0.3", Base.getLatestVersion());
		assertEquals("[http://updates.test/update.xml Basic dXNlcjpzZWNyZXQ=, http://updates.test/app.txt Basic dXNlcjpzZWNyZXQ=]", seen.toString());
	}

	@Test
	public void emptyHostTakesTheFirefoxProxy() throws Exception {
		write(".mozilla/firefox/profiles.ini", "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n");
		write(".mozilla/firefox/abc.default/prefs.js", prefs("127.0.0.1", proxy.getAddress().getPort()));

		// Empty host and port make the proxy come from Firefox, while user and password still fill
		// the Proxy-Authorization header.
		Base.readXML("http://updates.test/", new String[] {"", "", "user", "secret"});

		assertEquals("[http://updates.test/update.xml Basic dXNlcjpzZWNyZXQ=]", seen.toString());
	}

	@Test
	public void firefoxReadsOnlyTheFirstProfile() throws Exception {
		String workProfile = new File(tmp.getRoot(), "work-profile").getPath();
		// IsRelative=0 makes Path absolute; Profile1 names another proxy that must be ignored.
		write(".mozilla/firefox/profiles.ini", "[Profile0]\nName=work\nIsRelative=0\nPath=" + workProfile
				+ "\n\n[Profile1]\nName=other\nIsRelative=1\nPath=x.other\n");
		write("work-profile/prefs.js", prefs("work.proxy", 3128));
		write(".mozilla/firefox/x.other/prefs.js", prefs("other.proxy", 8000));

		BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();

		assertEquals(1, info.getType());
		assertEquals("work.proxy", info.getHttpHost());
		assertEquals(3128, info.getHttpPort());
	}

	@Test
	public void windowsTakesInternetExplorersProxy() throws Exception {
		write("settings.reg", "Windows Registry Editor Version 5.00\n\n"
				+ "[HKEY_CLASSES_ROOT\\http\\shell\\open\\command]\n"
				+ "@=\"\\\"C:\\\\Program Files\\\\Internet Explorer\\\\iexplore.exe\\\" -nohome\"\n\n"
				+ "[HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings]\n"
				+ "\"ProxyEnable\"=dword:00000001\n"
				+ "\"ProxyServer\"=\"ie.proxy:8080\"\n");
		// The registry stub reads its keys from this file; os.name is then switched so the Windows
		// branch runs.
		System.setProperty("registry.file", new File(tmp.getRoot(), "settings.reg").getPath());
		System.setProperty("os.name", "Windows 10");

		BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();

		assertEquals(1, info.getType());
		assertEquals("ie.proxy", info.getHttpHost());
		assertEquals(8080, info.getHttpPort());
	}
}
