package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralrovan.nuogameentry.ExpansionDownloader.Service;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Android device around the app, for Robolectric: the installed APK (a zip whose
 * assets/Data/ come from a folder), storage space, installed Play services and the Play Store's
 * billing service, the user's answers to dialogs and permission requests, an activity manager that
 * follows the activities the app starts, and the GL thread that gives the game a surface and frames.
 * Everything it does is printed.
 */
public class Device {
	public static final String[] NORMAL_PERMISSIONS = {
			"android.permission.INTERNET", "android.permission.WAKE_LOCK", "android.permission.VIBRATE" };
	/** Free space on each storage, in 4 KB blocks: 4 GB. */
	public static int sFreeBlocks = 1024 * 1024;
	/** The user's answer to permission requests. */
	public static boolean sGrant = true;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The device as the app finds it after install: the APK built from dataFolder (none: an APK
	 * without data), normal permissions granted, storage with free space, Play services and the
	 * Play Store present.
	 */
	public static void setUp(File dataFolder) throws IOException {
		Application app = app();
		installApk(dataFolder);
		ShadowEnvironment.addExternalDir("emulated");
		shadowOf(app).grantPermissions(NORMAL_PERMISSIONS);

		for (File storage : new File[] { app.getFilesDir(), app.getExternalFilesDir(null), app.getObbDir() }) {
			if (storage != null) {
				System.out.println("device: storage " + storage + " with " + sFreeBlocks / 256 + " MB free");
				ShadowStatFs.registerStats(storage, sFreeBlocks * 2, sFreeBlocks, sFreeBlocks);
			}
		}

		for (String[] permission : new String[][] {
				{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE", "Storage" },
				{ "android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE", "Microphone" } }) {
			PermissionInfo info = new PermissionInfo();
			info.name = permission[0];
			info.group = permission[1];
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(app.getPackageManager()).addPermissionInfo(info);
			PermissionGroupInfo group = new PermissionGroupInfo();
			group.name = permission[1];
			group.nonLocalizedLabel = permission[2];
			shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
		}

		PackageInfo gms = new PackageInfo();
		gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app.getPackageManager()).installPackage(gms);

		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, store);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingService(app));

		Service downloader = Robolectric.setupService(Service.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), downloader.onBind(null));
	}

	/**
	 * Writes the APK as a zip with dataFolder's files under assets/Data/ and points the app's
	 * sourceDir at it.
	 */
	public static File installApk(File dataFolder) throws IOException {
		File apk = File.createTempFile("installed", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.closeEntry();
			if (dataFolder != null) {
				for (File file : Files.walk(dataFolder.toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().toArray(File[]::new)) {
					String name = "assets/Data/" + dataFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
		}
		app().getApplicationInfo().sourceDir = apk.getAbsolutePath();
		return apk;
	}

	/** The messages logged under the tag, oldest first. */
	public static List<String> logs(String tag) {
		return logs(tag, "");
	}

	/** The messages logged under the tag that start with the prefix, oldest first. */
	public static List<String> logs(String tag, String prefix) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets worker threads run and idles the main thread until the condition holds, for at most
	 * timeoutMillis of real time.
	 */
	public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The last dialog shown that is still showing, or null. */
	public static Dialog showingDialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest != null && latest.isShowing() ? latest : null;
	}

	public static String describe(Dialog dialog) {
		StringBuilder text = new StringBuilder("dialog: \"" + shadowOf(dialog).getTitle() + "\"");
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			CharSequence message = ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(alert)).getMessage();
			if (message != null) {
				text.append(" message: \"").append(message.toString().replace("\n", "\\n")).append('"');
			}
			ListView list = alert.getListView();
			if (list != null && list.getAdapter() != null) {
				for (int i = 0; i < list.getAdapter().getCount(); ++i) {
					text.append(" [row ").append(i).append(": ").append(list.getAdapter().getItem(i)).append(']');
				}
			}
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = shown(alert, which);
				if (button != null) {
					text.append(" [").append(button.getText()).append(button.isEnabled() ? "" : " (off)").append(']');
				}
			}
		}
		return text.toString();
	}

	/** The dialog's button, e.g. AlertDialog.BUTTON_POSITIVE, when it shows with a label; else null. */
	private static Button shown(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		return button != null && button.getVisibility() == android.view.View.VISIBLE && button.getText().length() > 0 ? button : null;
	}

	/** Presses the dialog's button, e.g. AlertDialog.BUTTON_POSITIVE, as the user would. */
	public static void press(AlertDialog dialog, int which) {
		System.out.println("user: presses [" + dialog.getButton(which).getText() + "]");
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * Answers the activity's last permission request with the device's answer (sGrant). A denied
	 * permission may not be asked for again, so the system shows no rationale for it.
	 */
	private static final Set<Object> sAnswered = new HashSet<>();

	public static boolean answerPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || !sAnswered.add(request)) {
			return false;
		}
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; ++i) {
			String permission = request.requestedPermissions[i];
			if (sGrant) {
				shadowOf(app()).grantPermissions(permission);
			} else {
				shadowOf(app()).denyPermissions(permission);
				shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
			}
			results[i] = sGrant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			System.out.println("user: " + (sGrant ? "grants " : "denies ") + permission);
		}
		// The system's permission screen returns its answer as an activity result.
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		idle();
		return true;
	}

	/**
	 * Runs the work on the view's real GL thread, as the renderer's own calls run there, and
	 * waits for it.
	 */
	public static void onGlThread(NuoView view, Runnable work) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			try {
				work.run();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("GL thread did not run the work");
		}
		idle();
	}

	/** The GL of the host's EGL stand-in: it renders nothing and names itself as the host's renderer. */
	public static final GL10 GL = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();

	public static NuoView.Renderer renderer(NuoActivityGame game) {
		return org.robolectric.util.ReflectionHelpers.getField(game.getNuoView(), "mRenderer");
	}

	/** The surface comes up (created, then sized), as the GL thread reports it to the renderer. */
	public static void surface(NuoActivityGame game, int width, int height) throws InterruptedException {
		NuoView.Renderer renderer = renderer(game);
		onGlThread(game.getNuoView(), () -> {
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, width, height);
		});
	}

	public static void frames(NuoActivityGame game, int count) throws InterruptedException {
		NuoView.Renderer renderer = renderer(game);
		for (int i = 0; i < count; ++i) {
			onGlThread(game.getNuoView(), () -> renderer.onDrawFrame(GL));
		}
	}

	/**
	 * The activity manager: follows the activities that the first one starts, each with its
	 * result, answering dialogs through the user and giving the game a surface and frames. It
	 * returns when no activity of the app is left, or after timeoutMillis.
	 */
	public static class Run {
		public int surfaceWidth = 1280;
		public int surfaceHeight = 720;
		public int frames = 3;
		private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
		private final Set<Dialog> mSeen = new HashSet<>();
		private final Set<Intent> mStarted = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

		public Run(ActivityController<? extends Activity> first) {
			mStack.push(first);
			System.out.println("started " + first.get().getClass().getSimpleName() + " " + first.get().getIntent());
		}

		public void follow(long timeoutMillis) throws Exception {
			long end = System.currentTimeMillis() + timeoutMillis;
			while (!mStack.isEmpty() && System.currentTimeMillis() < end) {
				Activity top = mStack.peek().get();
				// The launcher's licence check waits 2 s on the main thread.
				idleFor(2000);
				if (top.isFinishing()) {
					finishTop();
				} else if (answerDialog()) {
					continue;
				} else if (answerPermissions(top)) {
					continue;
				} else if (startNext(top)) {
					continue;
				} else if (top instanceof NuoActivityGame && !renderer((NuoActivityGame) top).isInitialized()) {
					play((NuoActivityGame) top);
				} else {
					Thread.sleep(50);
				}
			}
		}

		private boolean answerDialog() {
			Dialog dialog = showingDialog();
			if (dialog == null || !(dialog instanceof AlertDialog)) {
				return false;
			}
			AlertDialog alert = (AlertDialog) dialog;
			boolean first = mSeen.add(dialog);
			if (first) {
				System.out.println(describe(dialog));
			}
			if (dialog instanceof android.app.ProgressDialog) {
				return false;
			}
			ListView list = alert.getListView();
			if (list != null && list.getAdapter() != null && list.getCheckedItemPosition() == ListView.INVALID_POSITION) {
				for (int i = 0; i < list.getAdapter().getCount(); ++i) {
					if (list.getAdapter().isEnabled(i)) {
						System.out.println("user: picks row " + i);
						shadowOf(list).performItemClick(i);
						idle();
						return true;
					}
				}
			}
			// A user who denied the permissions quits rather than open the settings.
			int[] order = sGrant
					? new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }
					: new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
			for (int which : order) {
				if (shown(alert, which) != null) {
					press(alert, which);
					return true;
				}
			}
			return false;
		}

		private boolean startNext(Activity top) {
			ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
			if (started == null || !mStarted.add(started.intent)) {
				return started != null;
			}
			String action = started.intent.getAction();
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
				// The permission dialog: answered through answerPermissions.
				return true;
			}
			ComponentName component = started.intent.getComponent();
			System.out.println("started " + (component != null ? component.getShortClassName() : action)
					+ " for result " + started.requestCode + " " + started.intent);
			if (component != null && component.getPackageName().equals(app().getPackageName())) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
					mStack.push(Robolectric.buildActivity(type, started.intent).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				return true;
			}
			// Screens outside the app answer at once.
			int resultCode = Activity.RESULT_CANCELED;
			Intent data = null;
			if (GoogleApiClient.ACTION_SIGN_IN.equals(action)) {
				System.out.println("user: signs in to Play Games");
				GoogleApiClient.setSignedIn(true);
				resultCode = Activity.RESULT_OK;
			} else if (PlayStoreBillingService.ACTION_PURCHASE.equals(action)) {
				System.out.println("user: cancels the purchase");
				data = new Intent().putExtra("RESPONSE_CODE", 1);
			} else {
				System.out.println("user: comes back");
			}
			shadowOf(top).receiveResult(started.intent, resultCode, data);
			idle();
			return true;
		}

		private void finishTop() {
			ActivityController<? extends Activity> controller = mStack.pop();
			Activity finished = controller.get();
			int resultCode = shadowOf(finished).getResultCode();
			System.out.println("finished " + finished.getClass().getSimpleName() + " with result " + resultCode);
			controller.pause().stop().destroy();
			if (!mStack.isEmpty()) {
				Activity parent = mStack.peek().get();
				shadowOf(parent).receiveResult(finished.getIntent(), resultCode, shadowOf(finished).getResultIntent());
				idle();
			}
		}

		/** A surface, some frames, then the player backs out and the game asks to exit. */
		private void play(NuoActivityGame game) throws Exception {
			System.out.println("device: surface " + surfaceWidth + "x" + surfaceHeight);
			surface(game, surfaceWidth, surfaceHeight);
			System.out.println("device: " + frames + " frames");
			frames(game, frames);
			await(() -> !Engine.calls("pushNativeSignal(6,").isEmpty() || game.getIntent().getStringExtra("deeplink") == null, 2000);
			System.out.println("user: presses back");
			game.onBackPressed();
			idle();
			System.out.println("engine: leaves its main loop");
			Engine.requestExit();
			frames(game, 1);
		}
	}

	/**
	 * The app process's exit (System.exit) ends the run instead of the host: the status is kept
	 * and printed. Needs -Djava.security.manager=allow.
	 */
	public static volatile Integer sExitStatus = null;

	@SuppressWarnings("removal")
	public static void trapExit() {
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			if (sExitStatus == null || !(error instanceof SecurityException)) {
				error.printStackTrace();
			}
		});
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				sExitStatus = status;
				System.out.println("process: exit(" + status + ")");
				throw new SecurityException("exit(" + status + ") trapped by the host");
			}
		});
	}

	/**
	 * The game's surface follows the size its view asks for with setFixedSize, as the system's
	 * would: a new size reaches the renderer as a surface change on the GL thread.
	 */
	public static void surfaceFollowsView(NuoActivityGame game) {
		NuoView view = game.getNuoView();
		org.robolectric.util.ReflectionHelpers.setField(org.robolectric.shadow.api.Shadow.extract(view), "fakeSurfaceHolder",
				new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
					private int mWidth, mHeight;

					@Override
					public void setFixedSize(int width, int height) {
						if (width != mWidth || height != mHeight) {
							mWidth = width;
							mHeight = height;
							System.out.println("device: surface resized to " + width + "x" + height);
							NuoView.Renderer renderer = renderer(game);
							view.queueEvent(() -> renderer.onSurfaceChanged(GL, width, height));
						}
					}
				});
	}

	/**
	 * Binding as on a device: binding a connection that is still bound again connects nothing new
	 * (Robolectric would tell the connection again on every bind). Listed in robolectric.properties.
	 */
	@org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class BindOnce extends org.robolectric.shadows.ShadowContextImpl {
		@Override
		@org.robolectric.annotation.Implementation
		protected boolean bindService(Intent intent, android.content.ServiceConnection connection, int flags) {
			if (shadowOf(app()).getBoundServiceConnections().contains(connection)) {
				return true;
			}
			return super.bindService(intent, connection, flags);
		}
	}

	/**
	 * The soft keyboard comes up over the bottom px of the screen (0: it goes), as the window
	 * manager reports it: the window's visible display frame shrinks while its views keep their
	 * size, and the window's layout listeners run.
	 */
	public static void keyboard(Activity activity, int px) {
		android.view.View decor = activity.getWindow().getDecorView();
		shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setHeight(decor.getRootView().getHeight() - px);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		idle();
	}
}
