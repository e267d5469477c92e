/*
 * Runs the asset installer under Robolectric against a local HTTP server to check how it fetches
 * and unpacks the expansion file. startServer builds a stored zip of seeded random bytes once,
 * serves it only under the /b/ prefix and only while sServe is set, and publishes both host
 * prefixes through the nuo.expansion.hosts system property before any test runs. Each test resets
 * the request log, the serve flag and the hold latch in setUp, lets the launcher produce the
 * installer's intent, and builds the installer with ENABLE_GOOGLE_DOWNLOAD chosen per test. The
 * handler can stop halfway through the body on sHold, so a test can look at partial progress
 * before releasing it.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.ralrovan.nuogameentry.ExpansionDownloader.Receiver;
import com.ralrovan.nuogameentry.ExpansionDownloader.Service;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Device;

/**
 * Expansion-file downloads of the installer when the APK holds no data: the HTTP downloader over
 * two hosts on 127.0.0.1 (the first answers 404, the second serves the file), and Google's
 * downloader over its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Name the installer asks for; the handler matches it as the last path segment under /b/, and
	 * obbFile() places it in the app's OBB folder.
	 */
	private static final String OBB = "main.1.com.ralrovan.nuogameentry.obb";
	/**
	 * Payload of the single zip entry, 1200000 bytes, so progress counted in 1024-byte units
	 * reaches about 1171 rather than a handful.
	 */
	private static final byte[] DATA = new byte[1200000];
	/**
	 * The whole zip as served; tests compare file sizes against it, and one test writes it
	 * straight into the OBB folder.
	 */
	private static byte[] sObb;
	private static HttpServer sServer;
	/**
	 * Paths in arrival order; copy-on-write because the server thread appends while the test
	 * thread reads and clears.
	 */
	private static final List<String> sRequests = new CopyOnWriteArrayList<>();
	/**
	 * Read on the server thread and set on the test thread, hence volatile; while false every
	 * request gets a 404.
	 */
	private static volatile boolean sServe;
	/**
	 * When non-null, the handler pauses after the first half of the body until the latch opens or
	 * 5 s pass.
	 */
	private static volatile CountDownLatch sHold;

	@BeforeClass
	public static void startServer() throws Exception {
		// Fixed seed 4 gives the same payload on every run.
		new Random(4).nextBytes(DATA);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Level 0 stores the entry uncompressed, so the served zip is only slightly larger
			// than DATA.
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("maps/level1.pak"));
			zip.write(DATA);
		}
		// The handler lambda captures this effectively final local rather than the mutable static.
		byte[] obb = sObb = bytes.toByteArray();
		// Port 0 lets the system pick a free port, read back below to build the host URLs.
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			sRequests.add(path);
			// Only the second prefix can answer 200; /a/ always gets 404, so an installer that
			// tries hosts in order has to move past the first.
			boolean found = sServe && path.startsWith("/b/") && path.endsWith("/" + OBB);
			// A length of -1 means no body; a 200 declares the full length up front, so the client
			// knows the total size before the pause.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? obb.length : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					// The first half is flushed so the client can write it to its temporary file
					// while the rest is held back.
					out.write(obb, 0, obb.length / 2);
					out.flush();
					try {
						if (sHold != null) {
							// The wait is bounded, so the response still completes after 5 s if a
							// test never counts down.
							sHold.await(5, TimeUnit.SECONDS);
						}
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					out.write(obb, obb.length / 2, obb.length - obb.length / 2);
				}
			}
			// Closes the 404 exchanges too, where no body stream was opened.
			exchange.close();
		});
		sServer.start();
		String host = "http://127.0.0.1:" + sServer.getAddress().getPort();
		// Comma-separated with /a first; it must be set before any installer is built.
		System.setProperty("nuo.expansion.hosts", host + "/a," + host + "/b");
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		Device.setUp(null);
		// Only the internal place, so the install needs no pick.
		ShadowEnvironment.setExternalStorageState("unknown");
		// The static state outlives each test, so it is reset here for sRequests to hold only this
		// test's requests.
		sRequests.clear();
		sServe = true;
		sHold = null;
		// The OBB folder outlives a test in this JVM.
		obbFile().delete();
	}

	/** The installer as the launcher starts it (permissions granted, no data installed yet). */
	private static ActivityController<NuoActivityInstallAssets> installer(boolean googleDownload) {
		shadowOf(Device.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
		NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class).setup().get();
		Device.idleFor(2000);
		// The launcher starts the installer for a result; the test takes that intent and builds
		// the installer itself.
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(NuoActivityInstallAssets.class.getName(), intent.getComponent().getClassName());
		// Static flag, set after the launcher has run and before the installer exists; every test
		// sets it again through this helper.
		NuoBuildConfiguration.ENABLE_GOOGLE_DOWNLOAD = googleDownload;
		return Robolectric.buildActivity(NuoActivityInstallAssets.class, intent);
	}

	/** The alert the installer shows over its progress dialog. */
	private static AlertDialog alert() throws InterruptedException {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded to catch only a real
		// alert.
		assertTrue(Device.await(() -> Device.showingDialog() instanceof AlertDialog && !(Device.showingDialog() instanceof ProgressDialog), 10000));
		return (AlertDialog) Device.showingDialog();
	}

	private static File obbFile() {
		return new File(Device.app().getObbDir(), OBB);
	}

	@Test
	public void httpDownloadTriesEachHostAndInstallsTheFile() throws Exception {
		sHold = new CountDownLatch(1);
		NuoActivityInstallAssets installer = installer(false).setup().get();

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// sObb is a little over 1200000 bytes, so half is about 600000 and the dialog should read
		// about 585 of about 1171 units.
		int half = sObb.length / 2;
		assertTrue(Device.await(() -> progress.getProgress() == half / 1024, 5000));
		assertEquals(sObb.length / 1024, progress.getMax());
		// Partial data sits in the ".tmp" file; the final name appears only once the download is
		// complete.
		assertEquals(half, new File(obbFile() + ".tmp").length());
		assertFalse(obbFile().exists());
		// Lets the server send the second half.
		sHold.countDown();

		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		// One request per host, in order: the 404 from /a moved the installer on to /b.
		assertEquals(List.of("/a/" + OBB, "/b/" + OBB), sRequests);
		assertEquals(sObb.length, obbFile().length());
		assertFalse(new File(obbFile() + ".tmp").exists());
		// After the download, the installer also unpacked the zip entry into the data path.
		assertEquals(DATA.length, new File(FileSystem.getDataPath(installer), "maps/level1.pak").length());
	}

	@Test
	public void httpDownloadFailsWhenNoHostHasTheFile() throws Exception {
		// Both hosts now answer 404.
		sServe = false;
		NuoActivityInstallAssets installer = installer(false).setup().get();

		AlertDialog dialog = alert();
		assertEquals("dialog: \"The game data download failed.\" message: \"\" [Quit]", Device.describe(dialog));
		assertEquals(List.of("/a/" + OBB, "/b/" + OBB), sRequests);
		assertFalse(new File(obbFile() + ".tmp").exists());
		Device.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(installer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
	}

	@Test
	public void googleDownloadIsRefusedByLicensing() throws Exception {
		NuoActivityInstallAssets installer = installer(true).setup().get();

		AlertDialog dialog = alert();
		assertEquals("dialog: \"Download failed because you may not have purchased this app.\" message: \"\" [Quit]", Device.describe(dialog));
		// This path writes two Downloader log lines and one Licensing line, and never reaches the
		// HTTP server.
		assertEquals(List.of("download required, starting " + Service.class.getName(), "state 15"), Device.logs("Downloader"));
		assertEquals(1, Device.logs("Licensing").size());
		assertTrue(sRequests.isEmpty());
		Device.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
	}

	@Test
	public void googleDownloadResumesTheInstallWhenTheFileIsThere() throws Exception {
		ActivityController<NuoActivityInstallAssets> controller = installer(true).create();
		NuoActivityInstallAssets installer = controller.get();
		// The size check finds no data; the file arrives before the download starts.
		for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof StorageCheckThread); ++i) {
			Thread.sleep(10);
		}
		obbFile().getParentFile().mkdirs();
		// The full zip is written under the OBB name before start(), so the downloader finds the
		// file already there.
		Files.write(obbFile().toPath(), sObb);
		controller.start().resume().visible();

		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		assertEquals(List.of("expansion file present: " + OBB), Device.logs("Downloader"));
		assertEquals(DATA.length, new File(FileSystem.getDataPath(installer), "maps/level1.pak").length());
	}

	@Test
	public void receiverRestartsTheDownloadService() {
		// An empty intent is enough for the receiver to start Service.
		new Receiver().onReceive(Device.app(), new Intent());
		assertEquals(Service.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
	}
}
