package host;

import android.content.Intent;
import android.net.Uri;

import com.ralrovan.nuogameentry.FileSystem;
import com.ralrovan.nuogameentry.NuoActivityLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The start: runs the app on its host (Robolectric as the device, Engine as the native engine) as
 * a user would, from the launcher to the game and out again, printing what happens. Inputs, as -D
 * properties: data (folder of game data for the APK), uri (launch URI), permissions (grant or
 * deny), frames, obb (an expansion file that a server on 127.0.0.1 offers for download).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String data = System.getProperty("data");
		String uri = System.getProperty("uri");
		String obb = System.getProperty("obb");
		Device.sGrant = !"deny".equals(System.getProperty("permissions", "grant"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/obb/", exchange -> {
			File file = obb == null ? null : new File(obb);
			boolean found = file != null && file.isFile();
			System.out.println("server: " + exchange.getRequestURI() + (found ? " -> 200" : " -> 404"));
			exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(Files.readAllBytes(file.toPath()));
				}
			}
			exchange.close();
		});
		server.start();
		System.setProperty("nuo.expansion.hosts", "http://127.0.0.1:" + server.getAddress().getPort() + "/obb/");

		Device.trapExit();
		try {
			Device.setUp(data == null ? null : new File(data));
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			if (uri != null) {
				launch.setData(Uri.parse(uri));
			}
			Device.Run run = new Device.Run(Robolectric.buildActivity(NuoActivityLauncher.class, launch).setup());
			run.frames = Integer.getInteger("frames", 3);
			run.follow(120000);

			String dataPath = FileSystem.getDataPath(Device.app());
			System.out.println("data path: " + dataPath);
			if (dataPath != null) {
				Files.walk(new File(dataPath).toPath()).filter(Files::isRegularFile)
						.forEach(p -> System.out.println("  " + p + " (" + p.toFile().length() + " bytes)"));
			}
		} finally {
			System.setSecurityManager(null);
			server.stop(0);
		}
	}
}
