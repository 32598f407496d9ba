package main;

import static main.BaseUpdateTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//a copy that fails puts the program folder back as it was
public class BaseRollbackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void failedCopyRestoresTheBackup() throws Exception {
		File site = tmp.newFolder("site");
		// app.txt is listed before new.txt, so it may already be replaced when the missing
		// download stops the copy; only restoring the backup gives back old app.
		write(new File(site, "update.xml"), "<update><version>12.0.3</version><file name=\"app.txt\"/><file name=\"new.txt\"/></update>");
		write(new File(site, "app.txt"), "new app");
		write(new File(site, "new.txt"), "new file");
		File app = tmp.newFolder("app");
		write(new File(app, "app.txt"), "old app");
		File update = new File(app, "update_1");
		update.mkdirs();
		HttpServer server = serve(site);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Base.readXML(url, null);
		Base.getFiles(url, update.getPath() + File.separator, null);
		server.stop(0);
		//the download of new.txt is lost before it is installed
		new File(update, "new.txt").delete();

		try {
			Base.copyFiles(update.getPath() + File.separator, app.getPath() + File.separator);
			fail("a failed copy was not reported");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Unable to copy files"));
		}
		assertEquals("old app", read(new File(app, "app.txt")));
		assertFalse(new File(app, "new.txt").exists());
		// The Backup folder must be gone after a rollback too, not only after a success.
		assertFalse(new File(app, "Backup").exists());
	}
}
