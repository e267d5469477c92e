package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.ralrovan.nuogameentry.Licensing.Checker;

import java.util.ArrayList;

/**
 * Splash activity that gates the game in a fixed order: license, required permissions, optional
 * permissions, asset revision, then the game. Each step that shows a dialog returns early, and the
 * flow resumes from a dialog button or from a permission or activity callback.
 */
public class NuoActivityLauncher extends Activity implements Checker.LicenseCallback {

	public static final boolean LOG_ENABLED = false;
	public static final boolean FAKE_INSTALL = false;

	/*
	 * Saved preference key names
	 */
	public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";

	/**
	 * Request code CLASS_CODE sends the installer's result to its case of onActivityResult, which launches
	 * the game on RESULT_OK.
	 */
	private void LaunchAssetInstallerActivity() {
		final Intent intent = new Intent(this, NuoActivityInstallAssets.class);
		intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivityForResult(intent, NuoActivityInstallAssets.CLASS_CODE);
	}

	/**
	 * Request code CLASS_CODE sends the game's exit to its case of onActivityResult. Any exception while
	 * building or starting the intent is logged, then the process exits with status 1.
	 */
	private void LaunchGame() {
		try {
			final Intent intent = new Intent(this, NuoActivityGame.class);
			intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add external intent data
			Intent launchIntent = this.getIntent();
			if (launchIntent != null) {
				// The URI that opened the launcher is forwarded to the game as the string extra
				// "deeplink". A launch without data adds no extra.
				Uri data = launchIntent.getData();
				if (data != null) {
					NuoLog.log("Found external intent data:" + data.toString());
					intent.putExtra("deeplink", data.toString());
				}
			}

			startActivityForResult(intent, NuoActivityGame.CLASS_CODE);
		} catch (Exception exception) {
			Log.e("NUO", exception.getMessage());
			System.exit(1);
		}
	}

	/**
	 * <p>
	 * Is a helper for shouldShowRequestPermissionRationale(), returning false
	 * below API level 23.
	 * </p>
	 *
	 * @param permission Permission to check.
	 * @return TRUE if the caller SHOULD display a rationale for the
	 * permission request.
	 */
	private boolean _shouldShowRequestPermissionRationale(String permission) {
		// Below API 23 this returns false without asking the system, so there a denied
		// permission never counts as needing a rationale.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission));
	}

	/**
	 * <p>
	 * Checks if the current installed assets match the version required by
	 * this build.
	 * </p>
	 */
	private void checkAssets() {
		// Check installed assets versus required assets
		if (!isAssetCurrent()) {
			// The data-path check is skipped here. After the installer returns RESULT_OK, the game
			// is started directly, not through checkAssets again.
			LaunchAssetInstallerActivity();
			return;
		}

		// Exit on asset access failure
		if (!FileSystem.isDataPathAccessible(this)) {
			// The dialog cannot be cancelled, so Quit is its only way out, and the game is not
			// launched.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(NuoBuildConfiguration.app_icon);
			builder.setMessage(getString(R.string.launcher_game_data_not_found));
			builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setCancelable(false);
			builder.create().show();

			return;
		}

		// Assets are good, launch the game
		LaunchGame();
	}

	/**
	 * <p>
	 * Returns FALSE if any optional permissions are missing, and prompts the
	 * user to resolve the issue.
	 * </p>
	 *
	 * @return TRUE if the check passes.
	 */
	private boolean checkOptionalPermissions() {
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingOptionalPermissions();

		// Only request the missing permissions that should still be prompted for
		final ArrayList<String> finalRequest = new ArrayList<String>();
		// Below Android M nothing is added, so this check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : missingPermissions) {
				// Permissions that were already requested once and no longer show a rationale are
				// skipped, so a user who refused them for good is not asked on every start.
				if (shouldRequestOptionalPermission(permission))
					finalRequest.add(permission);
			}
		}

		if (!finalRequest.isEmpty()) {
			// Get our permission request message for the alert
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(NuoBuildConfiguration.app_icon);
			builder.setTitle(getString(R.string.launcher_permissions_optional_title));
			final String optionalPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
					getString(R.string.launcher_permissions_optional_explanation),
					finalRequest
			);
			builder.setMessage(optionalPermissionsMessage);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NuoRuntimePermissions.requestOptionalPermissions(finalRequest);
				}
			});
			builder.setCancelable(false);
			builder.create().show();

			// Returning false stops checkPermissions. The flow continues only from the dialog's OK
			// button.
			return (false);
		}

		// Nothing to request, pass
		return (true);
	}

	/**
	 * <p>
	 * Returns FALSE if any required permissions are missing, and prompts the
	 * user to resolve the issue.
	 * </p>
	 * <p>
	 * Returns TRUE if all required permissions are resolved and the
	 * application may continue.
	 * </p>
	 * <p>
	 * Required permissions are checked before optional ones.
	 * </p>
	 *
	 * @return TRUE if the check passes.
	 */
	private boolean checkPermissions() {
		// Check required permissions before all else
		if (!checkRequiredPermissions())
			return (false);

		// Check for any optional permissions
		if (!checkOptionalPermissions())
			return (false);

		return (true);
	}

	/**
	 * <p>
	 * Checks for any missing critical permissions.
	 * </p>
	 *
	 * @return TRUE if the check passes.
	 */
	private boolean checkRequiredPermissions() {
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
		// All missing required permissions are requested together, through a dialog that cannot be
		// cancelled.
		if (missingPermissions.isEmpty() == false) {
			// Get our permission request message for the alert
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(NuoBuildConfiguration.app_icon);
			builder.setTitle(getString(R.string.launcher_permissions_required_title));
			final String requiredPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
					getString(R.string.launcher_permissions_required_explanation),
					missingPermissions
			);
			builder.setMessage(requiredPermissionsMessage);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NuoRuntimePermissions.requestRequiredPermissions(missingPermissions);
				}
			});
			builder.setCancelable(false);
			builder.create().show();

			return (false);
		}

		// Permission check passes
		return (true);
	}

	/**
	 * <p>
	 * Checks for missing special case permissions and prompts for the first
	 * one.
	 * </p>
	 *
	 * @return TRUE if the check passes.
	 */
	private boolean checkSpecialCasePermissions() {
		// Display request prompt
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingSpecialCasePermissions();
		if (missingPermissions.isEmpty() == false) {
			// Get our permission request message for the alert
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(NuoBuildConfiguration.app_icon);
			builder.setTitle(getString(R.string.launcher_permissions_required_title));
			final String requiredPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
					getString(R.string.launcher_permissions_required_explanation),
					missingPermissions
			);
			builder.setMessage(requiredPermissionsMessage);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the first missing special-case permission is requested per prompt. The
					// rest show up on a later check.
					NuoRuntimePermissions.requestSpecialCasePermissions(missingPermissions.get(0));
				}
			});
			builder.setCancelable(false);
			builder.create().show();

			return (false);
		}

		// Continue execution
		return (true);
	}

	/**
	 * <p>
	 * Check if the current installed assets match the version required by
	 * this build.
	 * </p>
	 *
	 * @return TRUE if no install is needed or the installed revision is current.
	 */
	private boolean isAssetCurrent() {
		// Skipped if no installation is required
		if (NuoBuildConfiguration.INSTALL_ASSETS == false)
			return (true);

		// Check the current installed revision number against our required
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A revision that was never stored reads as 0, so a first start installs whenever the
		// required revision is positive. Example: stored 5 and required 6 runs the installer;
		// stored 7 and required 6 counts as current.
		final int currentRevision = prefs.getInt(PREFERENCE_ASSET_REVISION, 0);
		if (currentRevision >= NuoHelpers.getRevisionNumber())
			return (true);

		// All validations failed, return false
		return (false);
	}

	/**
	 * <p>
	 * Finishes this Activity without a transition animation.
	 * </p>
	 */
	void CloseActivity() {
		finish();
		// This must follow finish() so the closing transition is replaced by none.
		overridePendingTransition(0, 0);
	}

	/**
	 * <p>
	 * Decides whether an optional permission should be requested.
	 * </p>
	 *
	 * @param permission The permission requested in the app's manifest.
	 * @return true if the permission has never been requested before, or if a rationale should be shown for it.
	 */
	private boolean shouldRequestOptionalPermission(String permission) {
		boolean hasRequested = NuoRuntimePermissions.hasRequestedOptionalPermissions(permission);
		boolean shouldShow = _shouldShowRequestPermissionRationale(permission);

		if (hasRequested == false || shouldShow == true)
			return true;
		else
			return false;
	}

    /*
     * Overriding Methods
     */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			switch (requestCode) {
				// The settings dialogs below pass APP_SETTINGS_REQUEST_CODE to showAppPermissionsSettings, so
				// coming back here re-runs the whole permission chain before the asset check.
				case NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE:
				case NuoRuntimePermissions.WRITE_SETTINGS_REQUEST_CODE:
					// Check the permissions again and continue if they pass
					if (checkPermissions())
						checkAssets();
					else
						; // Don't do anything, already handled in checkPermissions() 

					break;
				case NuoActivityInstallAssets.CLASS_CODE:
					if (resultCode == RESULT_OK) {
						LaunchGame();
					} else if (resultCode == RESULT_CANCELED) {
						NuoLog.reportError("Failed to complete Vainglory installation.", null);
						CloseActivity();
					}
					break;
				case NuoActivityGame.CLASS_CODE:
					// RESULT_CLOSED is the only game result that closes the launcher. OK, FIRST_USER and
					// CANCELED are only reported, and the launcher stays open.
					if (resultCode == NuoActivityGame.RESULT_CLOSED) {
						CloseActivity();
					}
					else if (resultCode == RESULT_OK) {
						NuoLog.reportError("NuoActivityGame onActivityResult RESULT_OK", null);
					}
					else if (resultCode == RESULT_FIRST_USER) {
						NuoLog.reportError("NuoActivityGame onActivityResult RESULT_FIRST_USER", null);
					}
					else if (resultCode == RESULT_CANCELED) {
						NuoLog.reportError("NuoActivityGame onActivityResult RESULT_CANCELED", null);
					}
					else {
						// This is thrown inside the try, so an unknown code is reported through
						// NuoLog by the catch below instead of crashing.
						throw new Exception(String.format("NuoActivityGame finished to NuoActivityLauncher with an unhandled result code: '%d'\n", resultCode));
					}
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			NuoLog.reportError("activityResult error", exception);
		}
	}

	/**
	 * super is not called, so Back never finishes the launcher.
	 */
	@Override
	public void onBackPressed() {
		// Do Nothing
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NuoBuildConfiguration.startup(this);

		setContentView(NuoBuildConfiguration.splash_background);

		// Keep the screen on at all times
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Let touches outside the window pass to the windows behind it
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		NuoHelpers.onCreate(this);
		NuoCrashlytics.onCreate(this);
		NuoMemory.onCreate(this);
		NuoMemory.printInfo("NuoActivityLauncher::onCreate");
		NuoRuntimePermissions.onCreate(this);

		// Disable the default transition
		overridePendingTransition(0, 0);

		// Attempt to authenticate this build
		final NuoActivityLauncher launcher = (this);
		// The license check is posted with a 2-second delay on this thread's Handler, so the
		// splash stays visible meanwhile. Everything after licensing starts from onLicenseCheck.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Checker.CheckLicense(launcher, launcher);
			}
		}, 2 * 1000);

		// This runs at once, without waiting for the license result.
		NuoAdjustApi.adjustConfigure(this, NuoBuildConfiguration.adjust_app_id);
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy(), while the activity is still alive.
		NuoBuildConfiguration.shutdown();

		super.onDestroy();
	}

	@Override
	public void onLicenseCheck(boolean allow) {
		// Exit if unable to authenticate
		if (!allow) {
			// A refused license closes the launcher without any dialog.
			CloseActivity();
			return;
		}

		// Required permissions available, continue loading assets
		if (checkPermissions())
			checkAssets();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case NuoRuntimePermissions.PERMISSIONS_REQUEST_CODE: // Critical Permissions (ALWAYS 1st)
				// Passes through to optional permissions below if granted
				// Re-prompt if any required permissions were denied
				// If a required permission may no longer be prompted for, alert and offer the settings
				if (NuoRuntimePermissions.checkMissingRequiredPermissions().isEmpty() == false) {
					final ArrayList<String> deniedPermissions = NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);
					// Check if any denied required permission should not show a rationale
					boolean hasDeniedRequiredPermissions = false;
					for (String permission : deniedPermissions) {
						// A required permission denied with no rationale right after a request can
						// no longer be prompted for. So the dialog offers Settings or Quit instead
						// of asking again.
						if (NuoRuntimePermissions.isPermissionRequired(permission) && _shouldShowRequestPermissionRationale(permission) == false) {
							hasDeniedRequiredPermissions = true;
							break;
						}
					}

					// Alert user that permissions are required to play the game
					if (hasDeniedRequiredPermissions) {
						// Show certain permissions required to proceed
						final AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setIcon(NuoBuildConfiguration.app_icon);
						alert.setTitle(getString(R.string.launcher_permissions_required_denied));
						final String deniedPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
								getString(R.string.launcher_permissions_required_settings),
								deniedPermissions
						);
						alert.setMessage(deniedPermissionsMessage);
						alert.setPositiveButton(getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
							}
						});
						alert.setNegativeButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								CloseActivity();
							}
						});
						alert.setCancelable(false);
						alert.create().show();
						return;
					} else {
						// All is not lost, prompt for permissions again
						checkRequiredPermissions();
						return;
					}
				}
				// Necessary permissions available now, allow them to try for non-crucial permissions
				else {
					// Continue execution past optional permissions dialog (if necessary)
					if (checkOptionalPermissions())
						checkAssets();
					// Every branch of this case returns, so it never falls through into the next.
					return;
				}
			case NuoRuntimePermissions.OPTIONAL_PERMISSIONS_REQUEST_CODE: // Optional Permissions (ONLY after 1st)
				// If any explicitly DENIED permissions come through, ignore as long
				// as no requires are missing.
				for (String permission : permissions) {
					// Every permission in this result is cached, including granted ones, before
					// hasRequestedOptionalPermissions is read below.
					NuoRuntimePermissions.cacheOptionalPermission(permission);
				}

				// Has all critical permissions still?
				final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();

				// Missing some critical permissions
				if (missingPermissions.isEmpty() == false) {
					// Check if any denied required permission should not show a rationale
					final ArrayList<String> deniedPermissions = NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);
					boolean hasDeniedRequiredPermissions = false;
					for (String permission : deniedPermissions) {
						// Same rule as for PERMISSIONS_REQUEST_CODE: a required permission denied without a
						// rationale sends the user to Settings.
						if (NuoRuntimePermissions.isPermissionRequired(permission) && _shouldShowRequestPermissionRationale(permission) == false) {
							hasDeniedRequiredPermissions = true;
							break;
						}
					}

					// Alert user that permissions are required to play the game
					if (hasDeniedRequiredPermissions) {
						// Show certain permissions required to proceed
						final AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setIcon(NuoBuildConfiguration.app_icon);
						alert.setTitle(getString(R.string.launcher_permissions_required_denied));
						final String deniedPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
								getString(R.string.launcher_permissions_required_settings),
								deniedPermissions
						);
						alert.setMessage(deniedPermissionsMessage);
						alert.setPositiveButton(getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
							}
						});
						alert.setNegativeButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								CloseActivity();
							}
						});
						alert.setCancelable(false);
						alert.create().show();
						return;
					} else {
						// All is not lost, prompt for permissions again
						checkRequiredPermissions();
						return;
					}
				}

				// Missing some optional permissions
				else {
					// Check each to see if they've been denied
					// First boolean is of all permissions have been requested at least once
					boolean hasRequestedAllOptionalPermissions = true;
					final ArrayList<String> deniedOptionalPermissions = new ArrayList<String>();
					for (String permission : permissions) {
						if (NuoRuntimePermissions.hasRequestedOptionalPermissions(permission) == false) {
							hasRequestedAllOptionalPermissions = false;
						} else {
							// Add only truly denied permissions
							if (_shouldShowRequestPermissionRationale(permission) == false)
								deniedOptionalPermissions.add(permission);
						}
					}

					// Continue checking only if all features have been requested
					if (hasRequestedAllOptionalPermissions) {
						// Rifle through each missing permission, see if it's a promptable one
						if (deniedOptionalPermissions.isEmpty() == false) {
							final ArrayList<String> promptablePermissions = new ArrayList<String>();

							// Use the first result found for each denied permission
							final String[] lastDeniedPermissions = deniedOptionalPermissions.toArray(new String[deniedOptionalPermissions.size()]);
							for (String deniedPermission : lastDeniedPermissions) {
								for (int i = 0; i < permissions.length; ++i) {
									// Get results for current permission
									if (deniedPermission.equals(permissions[i])) {
										// permissions and grantResults are parallel arrays. Only
										// the first index whose name matches is used.
										if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
											if (NuoRuntimePermissions.isPromptablePermission(deniedPermission))
												promptablePermissions.add(deniedPermission);
										}

										// Stop checking further
										break;
									}
								}
							}

							// Only show dialog if there was promptable permissions
							// Optional permissions denied dialog, allow to continue
							if (promptablePermissions.isEmpty() == false) {
								// Get our permission request message for the alert
								final AlertDialog.Builder alert = new AlertDialog.Builder(this);
								alert.setIcon(NuoBuildConfiguration.app_icon);
								alert.setTitle(getString(R.string.launcher_permissions_optionals_denied_title));
								final String optionalDeniedPermissionsMessage = NuoRuntimePermissions.getPermissionsRequestMessage(
										getString(R.string.launcher_permissions_optionals_denied_explanation),
										promptablePermissions
								);
								alert.setMessage(optionalDeniedPermissionsMessage);
								// Here Settings is the negative button. It passes APP_SETTINGS_REQUEST_CODE,
								// so returning from Settings re-enters that case of onActivityResult.
								alert.setNegativeButton(getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
									}
								});
								alert.setPositiveButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										checkAssets();
									}
								});
								alert.setCancelable(false);
								alert.create().show();
							}
							// Nothing of consequence was denied, continue execution
							else {
								checkAssets();
							}
						}
						// Nothing was denied, continue execution
						else {
							checkAssets();
						}
					}
				}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
