package main;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import events.DownloadEvent;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//the update as UniUpdater.performUpdate runs it: readXML, getFiles, then copyFiles
public class BaseUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	//serves the files of a folder on 127.0.0.1 in chunks, with no Content-Length, as a web server may
	static HttpServer serve(File dir) throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path starts with a slash and is joined to dir, so /update.xml serves
			// dir/update.xml.
			byte[] body = Files.readAllBytes(new File(dir, exchange.getRequestURI().getPath()).toPath());
			// A length of 0 makes HttpServer send the body chunked, so the client cannot rely on
			// Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static void write(File file, String text) throws IOException {
		// Parent folders are created so paths like plugins/plugin.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void updatesTheProgramFolder() throws Exception {
		File site = tmp.newFolder("site");
		// plugin.txt must land under plugins through its dest, and win.txt, marked for Windows
		// only, must not be installed.
		write(new File(site, "update.xml"), "<update><version>12.0.3</version><file name=\"app.txt\"/>"
				+ "<file name=\"plugin.txt\" dest=\"plugins\"/><file name=\"win.txt\" os=\"Windows\"/></update>");
		write(new File(site, "app.txt"), "new app");
		write(new File(site, "plugin.txt"), "new plugin");
		write(new File(site, "win.txt"), "windows only");
		File app = tmp.newFolder("app");
		write(new File(app, "app.txt"), "old app");
		write(new File(app, "plugins/plugin.txt"), "old plugin");
		File update = new File(app, "update_1");
		update.mkdirs();
		server = serve(site);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Set<Integer> seen = new HashSet<Integer>();
		Base.addDownloadEventListener(e -> seen.add(e.getType()));

		Base.readXML(url, null);
		Base.getFiles(url, update.getPath() + File.separator, null);
		Base.copyFiles(update.getPath() + File.separator, app.getPath() + File.separator);

		assertEquals("12.0.3", Base.getLatestVersion());
		assertEquals("new app", read(new File(app, "app.txt")));
		assertEquals("new plugin", read(new File(app, "plugins/plugin.txt")));
		assertFalse(new File(app, "win.txt").exists());
		assertFalse(new File(app, "Backup").exists());
		// copyFiles must also remove the update folder once the files are in place.
		assertFalse(update.exists());
		assertTrue(seen.contains(DownloadEvent.START) && seen.contains(DownloadEvent.RUNNING) && seen.contains(DownloadEvent.END));
	}

	@Test
	public void refusesAFileNameThatLeavesTheFolder() throws Exception {
		File site = tmp.newFolder("site");
		write(new File(site, "update.xml"), "<update><version>12.0.3</version><file name=\"../x\"/></update>");
		write(new File(site, "x"), "outside");
		// The name ../x resolves from update_1 to app/x, which the final check watches.
		File update = tmp.newFolder("app", "update_1");
		server = serve(site);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		Base.readXML(url, null);
		try {
			Base.getFiles(url, update.getPath() + File.separator, null);
			fail("a name outside the folder was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Invalid file name"));
		}
		assertFalse(new File(update.getParentFile(), "x").exists());
	}
}
