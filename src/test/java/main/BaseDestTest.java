package main;

import static main.BaseUpdateTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//a dest that leaves the program folder is refused, and nothing is written outside it
public class BaseDestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesADestThatLeavesTheFolder() throws Exception {
		File site = tmp.newFolder("site");
		write(new File(site, "update.xml"), "<update><version>12.0.3</version><file name=\"x\" dest=\"../outside\"/></update>");
		write(new File(site, "x"), "outside");
		File app = tmp.newFolder("app");
		File update = tmp.newFolder("app", "update_1");
		HttpServer server = serve(site);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Base.readXML(url, null);
		// Downloading x must succeed; the test expects the bad dest to be refused only when
		// copyFiles installs it.
		Base.getFiles(url, update.getPath() + File.separator, null);
		server.stop(0);

		try {
			Base.copyFiles(update.getPath() + File.separator, app.getPath() + File.separator);
			fail("a dest outside the folder was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Invalid dest"));
		}
		// From app, ../outside leads to the temporary root, so x must not have been copied there.
		assertFalse(new File(tmp.getRoot(), "outside/x").exists());
	}
}
