/*
 * Exercises the launcher and the installer it starts under Robolectric, over a data folder built
 * in a temporary directory. setUp writes readme.txt and maps/level1.pak (seeded random bytes),
 * hands the folder to Device.setUp, and deletes any OBB file an earlier test left behind. The
 * helpers launch the launcher and idle 2000 ms, read the next started screen while skipping
 * permission requests, build the installer from the launcher's intent, and wait for an alert over
 * the progress dialog. Tests check dialog text through Device.describe, result codes, the stored
 * data path and the asset revision preference.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Device;
import host.Engine;

/**
 * The launcher's gates (licence, permissions, asset revision) and the installer it starts: where
 * the data goes, the dialogs that end an install, and what an install stores.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndInstallTest {
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String AUDIO = "android.permission.RECORD_AUDIO";
	/**
	 * Refilled with seed 4 in every setUp, so the byte-for-byte check in assertInstalled compares
	 * the same content each time.
	 */
	private static final byte[] PAK = new byte[1200000];

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private File mData;

	@Before
	public void setUp() throws Exception {
		new Random(4).nextBytes(PAK);
		mData = mTemp.newFolder("data");
		Files.write(new File(mData, "readme.txt").toPath(), "hello".getBytes());
		new File(mData, "maps").mkdirs();
		Files.write(new File(mData, "maps/level1.pak").toPath(), PAK);
		Device.setUp(mData);
		Device.sGrant = true;
		// The OBB folder outlives a test in this JVM.
		obbFile().delete();
	}

	private static File obbFile() {
		return new File(Device.app().getObbDir(), "main.1.com.ralrovan.nuogameentry.obb");
	}

	private static NuoActivityLauncher launch() {
		NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class).setup().get();
		Device.idleFor(2000);
		return launcher;
	}

	private static AlertDialog dialog() {
		Dialog dialog = Device.showingDialog();
		assertTrue(dialog instanceof AlertDialog);
		return (AlertDialog) dialog;
	}

	/** The next screen the activity started, past the system's permission screens. */
	private static IntentForResult started(Activity activity) {
		IntentForResult started;
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
		return started;
	}

	private static String next(Activity activity) {
		IntentForResult started = started(activity);
		// Gives, for example, ".NuoActivityGame 2": the short class name and the request code. The
		// installer is started with 1, the game with 2 and app settings with 4.
		return started == null ? null : started.intent.getComponent().getShortClassName() + " " + started.requestCode;
	}

	/** The installer as the launcher starts it, permissions granted. */
	private static NuoActivityInstallAssets installer() {
		shadowOf(Device.app()).grantPermissions(WRITE, AUDIO);
		// Both permissions are granted, so no permission request comes before the installer's
		// intent.
		Intent intent = shadowOf(launch()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(NuoActivityInstallAssets.class, intent).setup().get();
	}

	/** The alert the installer shows over its progress dialog. */
	private static AlertDialog alert() throws InterruptedException {
		assertTrue(Device.await(() -> Device.showingDialog() instanceof AlertDialog && !(Device.showingDialog() instanceof ProgressDialog), 10000));
		return dialog();
	}

	private static int revision() {
		// 0 when no revision was ever stored.
		return PreferenceManager.getDefaultSharedPreferences(Device.app()).getInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 0);
	}

	private static void assertInstalled(File dir) throws Exception {
		// A finished install stores this folder as the data path, copies both files exactly, and
		// records revision 1.
		assertEquals(dir.getAbsolutePath(), FileSystem.getDataPath(Device.app()));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "readme.txt").toPath())));
		assertArrayEquals(PAK, Files.readAllBytes(new File(dir, "maps/level1.pak").toPath()));
		assertEquals(1, revision());
	}

	@Test
	public void launchAsksPermissionsInstallsTheDataAndStartsTheGame() throws Exception {
		Device.trapExit();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("nuogame://open/shop"));
			new Device.Run(Robolectric.buildActivity(NuoActivityLauncher.class, launch).setup()).follow(60000);
		} finally {
			// Cleared even if the run fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		File dir = FileSystem.getInternalDataPath(Device.app());
		assertInstalled(dir);
		// No Licensing log lines on this path.
		assertTrue(ShadowLog.getLogsForTag("Licensing").isEmpty());
		assertTrue(Engine.calls().contains("mountDataPath(" + dir + ", Data)"));
		assertTrue(Engine.calls().contains("pushNativeSignal(6, 0, nuogame://open/shop, null)"));

		// The next start finds the data current and starts the game at once.
		NuoActivityLauncher again = launch();
		assertNull(Device.showingDialog());
		// With the revision current, the second launch shows no dialog and goes straight to the
		// game with request code 2.
		assertEquals(".NuoActivityGame 2", next(again));
	}

	@Test
	public void refusedLicenceClosesTheLauncher() {
		NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class).setup().get();
		// A refused licence finishes the launcher with no dialog, no permission request and no
		// started screen.
		launcher.onLicenseCheck(false);
		assertTrue(launcher.isFinishing());
		assertNull(Device.showingDialog());
		assertNull(shadowOf(launcher).getLastRequestedPermission());
		assertNull(next(launcher));
	}

	@Test
	public void deniedRequiredPermissionAsksAgainOrOffersSettingsAndQuit() throws Exception {
		NuoActivityLauncher first = launch();
		// Only Storage is listed because only WRITE is required; it is requested with code 1 on
		// its own.
		assertEquals("dialog: \"Permissions required\" message: \"The game needs these permissions to run.\\n\\nStorage: to install the game data.\" [OK]",
				Device.describe(dialog()));
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(first).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { WRITE }, shadowOf(first).getLastRequestedPermission().requestedPermissions);

		// Denied, but the system still shows a rationale: asked again.
		shadowOf(Device.app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		// While the system still shows a rationale, a denial brings the same dialog back, and its
		// OK asks again.
		first.onRequestPermissionsResult(1, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_DENIED });
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// Denied for good: settings or quit.
		Device.sGrant = false;
		// With no rationale, a denial of the required permission leads to Settings or Quit;
		// NEGATIVE is Quit, which finishes the launcher without starting anything.
		assertTrue(Device.answerPermissions(first));
		assertEquals("dialog: \"Permissions denied\" message: \"The game cannot run without these permissions. Grant them in Settings.\\n\\nStorage: to install the game data.\" [Settings] [Quit]",
				Device.describe(dialog()));
		Device.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		assertNull(next(first));

		NuoActivityLauncher second = launch();
		// sGrant is still false, so this launch is denied again, and POSITIVE on the second dialog
		// opens app details.
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Device.answerPermissions(second);
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		IntentForResult settings = started(second);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.ralrovan.nuogameentry", settings.intent.getDataString());
		assertEquals(4, settings.requestCode);
		shadowOf(Device.app()).grantPermissions(WRITE);
		// The result code is CANCELED, yet the launcher goes on to the optional permissions: it
		// rechecks the grant rather than trusting the result.
		shadowOf(second).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Device.idle();
		assertEquals("Optional permissions", shadowOf(dialog()).getTitle());
	}

	@Test
	public void optionalPermissionIsAskedOnceAndItsDenialGoesOn() throws Exception {
		// Storage is already granted, so only the microphone is asked for, with request code 2.
		shadowOf(Device.app()).grantPermissions(WRITE);
		NuoActivityLauncher first = launch();
		assertEquals("dialog: \"Optional permissions\" message: \"These permissions enable extra features.\\n\\nMicrophone: for voice chat.\" [OK]",
				Device.describe(dialog()));
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, shadowOf(first).getLastRequestedPermission().requestCode);
		Device.sGrant = false;
		assertTrue(Device.answerPermissions(first));
		assertEquals("dialog: \"Optional permissions denied\" message: \"Some features stay off. You can grant them later in Settings.\\n\\nMicrophone: for voice chat.\" [OK] [Settings]",
				Device.describe(dialog()));
		// Back does not close it: only its buttons go on.
		dialog().onBackPressed();
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Denying an optional permission does not block: the installer starts with code 1.
		assertEquals(".NuoActivityInstallAssets 1", next(first));

		NuoActivityLauncher second = launch();
		// The denial is remembered: the second launch shows no dialog and requests nothing.
		assertNull(Device.showingDialog());
		assertNull(shadowOf(second).getLastRequestedPermission());
		assertEquals(".NuoActivityInstallAssets 1", next(second));
	}

	@Test
	public void assetRevisionRoutesTheLauncher() {
		shadowOf(Device.app()).grantPermissions(WRITE, AUDIO);
		NuoActivityLauncher launcher = launch();
		IntentForResult install = started(launcher);
		assertEquals(1, install.requestCode);
		// RESULT_OK from the installer leads to the game; CANCELED finishes the launcher.
		shadowOf(launcher).receiveResult(install.intent, Activity.RESULT_OK, new Intent());
		Device.idle();
		assertEquals(".NuoActivityGame 2", next(launcher));

		launcher = launch();
		install = started(launcher);
		shadowOf(launcher).receiveResult(install.intent, Activity.RESULT_CANCELED, new Intent());
		Device.idle();
		assertTrue(launcher.isFinishing());
		assertNull(next(launcher));

		// The stored revision is current, but its data is gone.
		PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 1).commit();
		// Points the stored data path at a folder that does not exist; the launcher then shows the
		// not-found dialog and starts nothing.
		FileSystem.setDataPath(Device.app(), new File(mData, "gone"));
		launcher = launch();
		assertEquals("dialog: \"\" message: \"The game data could not be found.\" [Quit]", Device.describe(dialog()));
		assertNull(next(launcher));
		Device.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void installerUnpacksIntoTheOnlyPlace() throws Exception {
		// No external storage: the internal place is the only one.
		ShadowEnvironment.setExternalStorageState("unknown");
		File dir = FileSystem.getInternalDataPath(Device.app());
		dir.mkdirs();
		// A leftover file in the target folder is gone after the install, so the install clears
		// the folder first.
		Files.write(new File(dir, "stale.pak").toPath(), new byte[1]);

		NuoActivityInstallAssets installer = installer();
		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		assertInstalled(dir);
		assertFalse(new File(dir, "stale.pak").exists());
		// Only progress dialogs appeared: with a single place there is no choice to ask about.
		assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Installing game data", shadowOf(progress).getTitle());
		// Max and final progress are both 2 for this two-file data set.
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());

		// A show posted from another thread just before the installer is destroyed stays unshown.
		Thread late = new Thread(installer.mProgressBar::show);
		late.start();
		late.join();
		installer.onDestroy();
		Device.idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void installerOffersOnlyPlacesWithRoom() throws Exception {
		// ShadowStatFs uses 4096-byte blocks, so 1280 available blocks make 1280 × 4096 = 5 MB,
		// shown as not enough.
		ShadowStatFs.registerStats(Device.app().getFilesDir(), 2560, 1280, 1280);
		NuoActivityInstallAssets installer = installer();
		AlertDialog select = alert();
		assertEquals("dialog: \"Choose where to install: 11 MB required\" message: \"\" [row 0: Internal storage: 5 MB available (not enough space)]"
				+ " [row 1: External storage: 4096 MB available] [OK (off)] [Cancel]", Device.describe(select));
		// A row without room leaves OK disabled; a row with room enables it.
		shadowOf(select.getListView()).performItemClick(0);
		assertFalse(select.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf(select.getListView()).performItemClick(1);
		assertTrue(select.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		Device.press(select, AlertDialog.BUTTON_POSITIVE);

		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
		// Choosing external storage installs under getExternalFilesDir(null)/Data.
		assertInstalled(new File(Device.app().getExternalFilesDir(null), "Data"));
	}

	@Test
	public void installerDialogsThatEndTheInstall() throws Exception {
		NuoActivityInstallAssets installer = installer();
		// NEGATIVE is Cancel on the place picker, and it cancels the install.
		Device.press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());

		ShadowStatFs.registerStats(Device.app().getFilesDir(), 2560, 1280, 1280);
		// With both places at 5 MB, no place is offered: the dialog only has Quit.
		ShadowStatFs.registerStats(Device.app().getExternalFilesDir(null), 2560, 1280, 1280);
		installer = installer();
		assertEquals("dialog: \"Not enough storage space: 11 MB required\" message: \"\" [row 0: Internal storage: 5 MB available (not enough space)]"
				+ " [row 1: External storage: 5 MB available (not enough space)] [Quit]", Device.describe(alert()));
		Device.press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());

		// The internal place cannot be made: its parent is a file.
		File files = Device.app().getFilesDir();
		// Replaces the files folder with a plain file so the internal data folder cannot be
		// created, which shows as "no access".
		FileSystem.deleteFileRecursive(files);
		files.createNewFile();
		installer = installer();
		assertEquals("dialog: \"The game cannot write its data\" message: \"\" [row 0: Internal storage: no access]"
				+ " [row 1: External storage: 5 MB available (not enough space)] [Quit]", Device.describe(alert()));
		Device.press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
		assertNull(FileSystem.getDataPath(Device.app()));
	}

	@Test
	public void entryOutsideTheDataFolderAbortsTheInstall() throws Exception {
		ShadowEnvironment.setExternalStorageState("unknown");
		File dir = FileSystem.getInternalDataPath(Device.app());
		obbFile().getParentFile().mkdirs();
		// An OBB holding an entry that climbs out with ".." must make the installer cancel.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFile()))) {
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.closeEntry();
		}
		NuoActivityInstallAssets installer = installer();
		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
		// The APK pass ran, but nothing is stored before both passes end.
		assertTrue(new File(dir, "readme.txt").exists());
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		assertNull(FileSystem.getDataPath(Device.app()));
		assertEquals(0, revision());
		// The rejection is logged as an IOException that names the entry.
		assertTrue(Device.logs("Firebase").contains("recordException(java.io.IOException: Zip entry outside of data directory: ../escaped.txt)"));

		obbFile().delete();
		// Rewrites the APK itself with a valid entry followed by an escaping one under
		// assets/Data; the APK pass is rejected in the same way, and no data path is stored.
		File apk = new File(Device.app().getApplicationInfo().sourceDir);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/Data/maps/level1.pak"));
			zip.write(PAK);
			zip.putNextEntry(new ZipEntry("assets/Data/../escaped.txt"));
			zip.closeEntry();
		}
		installer = installer();
		assertTrue(Device.await(installer::isFinishing, 20000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		assertNull(FileSystem.getDataPath(Device.app()));
	}
}
