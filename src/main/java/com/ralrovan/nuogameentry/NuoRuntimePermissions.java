/*
 * Tracks which Android runtime permissions the app still needs, asks the system for them and
 * builds the text explaining why. Construction splits the manifest's requested permissions into
 * the configured required set and an optional remainder. The static entry points hand off to one
 * instance created by onCreate, so onCreate must run before any of them does real work. Grant
 * checks go through ContextCompat, dialogs go through ActivityCompat, and results come back to the
 * activity under the request codes declared here. Optional permissions that have already been
 * asked for are remembered in a private SharedPreferences file, so the flag survives restarts.
 */
package com.ralrovan.nuogameentry;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class NuoRuntimePermissions {

    /**
     * Only onCreate builds an instance. Field initializers, including mRequiredPermissions, run
     * before this body, so readManifestPermissions can compare against the required list.
     * mActivity must be assigned first because the manifest read uses its package manager.
     */
    private NuoRuntimePermissions(final Activity activity) {
        mActivity = activity;

        readManifestPermissions();
    }

    /**
     * These codes are passed to requestPermissions and startActivityForResult so the activity's
     * result callbacks can tell which request returned: 1 for required permissions, 2 for optional
     * ones.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1;
    public static final int OPTIONAL_PERMISSIONS_REQUEST_CODE = 2;
    public static final int WRITE_SETTINGS_REQUEST_CODE = 3;
    public static final int APP_SETTINGS_REQUEST_CODE = 4;

    private Activity mActivity;

    /**
     * Comes from the build configuration and may be null; every use below checks for null first.
     */
    private String[] mRequiredPermissions = NuoBuildConfiguration.REQUIRED_PERMISSIONS;
    /**
     * Filled once by readManifestPermissions with every manifest-requested permission that is not
     * in the required list, so it is non-null after construction.
     */
    private String[] mOptionalPermissions;

    enum PermissionType {
        NUM_TYPES;

        public static PermissionType[] getAllValues() {
            return values().clone();
        }
    }

    /**
     * These permissions are left out of the request message because the system grants
     * WRITE_SETTINGS through a settings screen rather than the runtime dialog.
     */
    private final String[] mSpecialCasePermissions = {
            Manifest.permission.WRITE_SETTINGS
    };

    /**
     * Set by onCreate. While it is null, each static method below returns an empty list, false or
     * "", or does nothing, so calls made before onCreate are silent no-ops.
     */
    private static NuoRuntimePermissions singleton = null;

    /*
     *
     *  Static Methods
     *
     */

    public static void onCreate(Activity activity) {
        // Calling onCreate again replaces the instance and re-reads the manifest through the new
        // activity.
        singleton = new NuoRuntimePermissions(activity);
    }

    public static boolean checkPermissionsResult(String[] permissions, int[] grantResults) {
        if (singleton == null) {
            return false;
        }

        return singleton.internalCheckPermissionsResult(permissions, grantResults);
    }

    public static ArrayList getDeniedPermissions(String[] permissions, int[] grantResults) {
        if (singleton == null) {
            return new ArrayList();
        }

        return singleton.internalGetDeniedPermissions(permissions, grantResults);
    }

    public static ArrayList checkMissingRequiredPermissions() {
        if (singleton == null) {
            return new ArrayList();
        }

        return singleton.internalCheckMissingRequiredPermissions();
    }

    public static ArrayList checkMissingOptionalPermissions() {
        if (singleton == null) {
            return new ArrayList();
        }

        return singleton.internalCheckMissingOptionalPermissions();
    }

    public static ArrayList checkMissingSpecialCasePermissions() {
        if (singleton == null) {
            return new ArrayList();
        }

        return singleton.internalCheckMissingSpecialCasePermissions();
    }

    public static String getPermissionsRequestMessage(final String alertMessage, final ArrayList permissions) {
        if (singleton == null) {
            return "";
        }

        return singleton.internalGetPermissionsRequestMessage(alertMessage, permissions);
    }

    public static boolean hasRequestedOptionalPermissions(final String permission) {
        if (singleton == null) {
            return false;
        }

        return singleton.internalHasRequestedOptionalPermissions(permission);
    }

    public static void cacheOptionalPermission(final String name) {
        if (singleton == null) {
            return;
        }

        singleton.internalOptionalCachePermission(name);
    }

    public static void requestRequiredPermissions(final ArrayList permissions) {
        if (singleton == null) {
            return;
        }

        singleton.internalRequestRequiredPermissions(permissions);
    }

    public static void requestOptionalPermissions(final ArrayList permissions) {
        if (singleton == null) {
            return;
        }

        singleton.internalRequestOptionalPermissions(permissions);
    }

    public static void requestSpecialCasePermissions(final String permission) {
        if (singleton == null) {
            return;
        }

        singleton.internalRequestSpecialCasePermission(permission);
    }

    public static boolean isPermissionRequired(final String permission) {
        if (singleton == null) {
            return false;
        }

        return singleton.internalIsPermissionRequired(permission);
    }

    public static boolean isPromptablePermission(final String permission) {
        if (singleton == null) {
            return false;
        }

        return singleton.internalIsPromptablePermission(permission);
    }

    public static void showAppPermissionsSettings(final int requestCode) {
        if (singleton == null) {
            return;
        }

        singleton.internalShowAppPermissionsSettings(requestCode);
    }

    /*
    *
    *  Private Methods
    *
    */

    private boolean internalCheckPermissionsResult(String[] permissions, int[] grantResults) {
        // The permissions array is ignored. The result is true only when every grant result is
        // PERMISSION_GRANTED, and an empty grantResults array also yields true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private ArrayList internalGetDeniedPermissions(String[] permissions, int[] grantResults) {
        ArrayList deniedPermissions = new ArrayList();

        // Permissions and results are paired by index, so grantResults must be at least as long as
        // permissions. For example, {CAMERA, RECORD_AUDIO} with {GRANTED, DENIED} gives
        // [RECORD_AUDIO].
        for (int permissionNum = 0; permissionNum < permissions.length; permissionNum++) {
            int grantResult = grantResults[permissionNum];

            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[permissionNum]);
            }
        }

        return deniedPermissions;
    }

    private ArrayList internalCheckMissingRequiredPermissions() {
        ArrayList missingPermissions = new ArrayList();
        // Runtime permission checks start at API 23 (M). Earlier versions grant permissions at
        // install, so nothing is reported missing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missingPermissions;
        }

        if (mRequiredPermissions != null) {
            for (String requiredPermission : mRequiredPermissions) {
                // Check for android based permissions, anything in this list must be prefixed with android
                if (requiredPermission.startsWith("android")) {
                    // The result keeps the order of the configured list and includes every name
                    // whose status is anything other than granted.
                    int permissionStatus = ContextCompat.checkSelfPermission(mActivity, requiredPermission);
                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(requiredPermission);
                    }
                }
            }
        }

        return missingPermissions;
    }

    private ArrayList internalCheckMissingOptionalPermissions() {
        ArrayList missingOptionalPermissions = new ArrayList();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missingOptionalPermissions;
        }

        // This list is built from the manifest, so it can hold non-platform permission names; the
        // prefix test below skips those.
        for (String optionalPermission : mOptionalPermissions) {
            // Check for android based permissions, anything in this list must be prefixed with android
            if (optionalPermission.startsWith("android")) {
                int permissionStatus = ContextCompat.checkSelfPermission(mActivity, optionalPermission);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    missingOptionalPermissions.add(optionalPermission);
                }
            }
        }

        return missingOptionalPermissions;
    }

    private ArrayList internalCheckMissingSpecialCasePermissions() {
        ArrayList missingSpecialCasePermissions = new ArrayList();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missingSpecialCasePermissions;
        }

        for (PermissionType specialCaseType : PermissionType.getAllValues()) {
            switch (specialCaseType) {
                case NUM_TYPES:

                default:
                    NuoLog.log("RuntimePermissions: Unknown permission - " + specialCaseType);
                    break;
            }
        }

        return missingSpecialCasePermissions;
    }

    /**
     * Starts from alertMessage and appends one paragraph per distinct permission group, in the
     * form "\n\n<group label>: <reason>", keeping the order of the input list. Elements of the
     * list must be Strings.
     */
    private String internalGetPermissionsRequestMessage(final String alertMessage, final ArrayList permissions) {
        PackageManager packageManager = mActivity.getPackageManager();
        StringBuilder builder = new StringBuilder(alertMessage);
        ArrayList displayedGroups = new ArrayList();

        for (Object permObj : permissions) {
            String permissionName = (String)permObj;

            // Special-case permissions are skipped before any package manager lookup.
            if (internalIsPermissionSpecialCase(permissionName)) {
                continue;
            }

            String groupName;

            try {
                // Unknown permission names throw NameNotFoundException, and the catch below simply
                // skips them.
                PermissionInfo info = packageManager.getPermissionInfo(permissionName, 0);

                // Normal and signature permissions are granted without a prompt, so they get no
                // line in the message.
                if (!internalIsPromptablePermission(permissionName)) {
                    continue;
                }

                PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(info.group, 0);
                groupName = groupInfo.loadLabel(packageManager).toString();

                String groupString = info.group;
                // For example, group "android.permission-group.LOCATION" gives last segment
                // "LOCATION", so the string resource looked up is "permission_reason_location".
                // getIdentifier returns 0 when no such resource exists.
                int lastIndex = groupString.lastIndexOf('.');

                String groupLastSegment = groupString.substring(lastIndex + 1);
                String lowerCaseName = groupLastSegment.toLowerCase();
                int permissionReasonStringId = mActivity.getResources().getIdentifier("permission_reason_" + lowerCaseName, "string", mActivity.getApplicationInfo().packageName);

                // Several permissions can share one group. Deduplicating by the raw group name
                // means each group appears once, worded after its first member.
                if (displayedGroups.contains(info.group)) {
                    continue; // No need to do anything, we've already added a message
                }

                builder.append("\n\n");
                builder.append(groupName);

                // Groups without a reason resource still get a line, with placeholder text after
                // the label.
                if (permissionReasonStringId != 0) {
                    builder.append(": ");
                    builder.append(mActivity.getString(permissionReasonStringId));
                } else {
                    builder.append(": ");
                    builder.append(" <unhandled permission>");
                }
                displayedGroups.add(info.group);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }

        return builder.toString();
    }

    private boolean internalIsPermissionSpecialCase(final String permission) {
        for (String specialCasePermission : mSpecialCasePermissions) {
            if (specialCasePermission.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Masking with PROTECTION_MASK_BASE drops the flag bits so only the base level is compared.
     * Any base level other than normal or signature (for example dangerous) counts as promptable,
     * and unknown names count as not promptable.
     */
    private boolean internalIsPromptablePermission(final String permission) {
        PackageManager packageManager = mActivity.getPackageManager();

        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            int protectionLevel = info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;

            return protectionLevel != PermissionInfo.PROTECTION_NORMAL &&
                   protectionLevel != PermissionInfo.PROTECTION_SIGNATURE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads a per-permission boolean, keyed by permission name, from the private
     * "NuoRuntimePermissions" preferences. It stays false until cacheOptionalPermission stores
     * true.
     */
    private boolean internalHasRequestedOptionalPermissions(final String permission) {
        SharedPreferences preferences = mActivity.getSharedPreferences(
                "NuoRuntimePermissions", Context.MODE_PRIVATE);
        return preferences.getBoolean(permission, false);
    }

    /**
     * Below API 23 this always reports true; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean internalHasSystemWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(mActivity);
    }

    /**
     * Uses an exact string match; a null required list means nothing is required.
     */
    private boolean internalIsPermissionRequired(final String permission) {
        if (mRequiredPermissions != null) {
            for (String requiredPermission : mRequiredPermissions) {
                if (requiredPermission.equals(permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean internalIsPermissionOptional(final String permission) {
        for (String optionalPermission : mOptionalPermissions) {
            if (optionalPermission.equals(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The raw list is copied into a String[] for the system call, so elements that are not Strings
     * make toArray throw. The result arrives under PERMISSIONS_REQUEST_CODE.
     */
    private void internalRequestRequiredPermissions(final ArrayList permissions) {
        String[] requestPermissions = new String[permissions.size()];

        requestPermissions = (String[]) permissions.toArray(requestPermissions);
        ActivityCompat.requestPermissions(mActivity, requestPermissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Works the same as the required request, but the result is tagged with
     * OPTIONAL_PERMISSIONS_REQUEST_CODE.
     */
    private void internalRequestOptionalPermissions(final ArrayList permissions) {
        String[] requestPermissions = new String[permissions.size()];

        requestPermissions = (String[]) permissions.toArray(requestPermissions);
        ActivityCompat.requestPermissions(mActivity, requestPermissions, OPTIONAL_PERMISSIONS_REQUEST_CODE);
    }

    private void internalRequestSpecialCasePermission(final String permission) {
    }

    /**
     * Opens the system app-details screen for this package, whose URI looks like "package:<name>".
     * Its result comes back under the caller's code, such as APP_SETTINGS_REQUEST_CODE.
     */
    private void internalShowAppPermissionsSettings(final int requestCode) {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        i.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivityForResult(i, requestCode);
    }


    private void internalOptionalCachePermission(String permission) {
        // Edit shared preferences to cache this permission
        SharedPreferences preferences = mActivity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE);
        // Storing true makes hasRequestedOptionalPermissions report the permission as already
        // asked. apply writes asynchronously, and nothing in this class resets the key.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    /*
         *  Private Methods
         */

    private void readManifestPermissions() {

        // The requested permissions are read with GET_PERMISSIONS. If the app's own package cannot
        // be found, a RuntimeException is thrown from the constructor, so onCreate fails.
        PackageInfo requestedPermissionInfo;

        try {
            PackageManager packageManager = mActivity.getPackageManager();
            requestedPermissionInfo = packageManager.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not get PackageInfo for " + mActivity.getPackageName());
        }

        // Build our optional permission list
        String[] requestedPermissions = requestedPermissionInfo.requestedPermissions;
        ArrayList optionalPermissions = new ArrayList();

        if (requestedPermissions != null && requestedPermissions.length > 0) {


            // Each requested name is checked against the whole required list. For example,
            // manifest {INTERNET, CAMERA} with required {CAMERA} gives optional {INTERNET}.
            for (String requestedPermission : requestedPermissions) {
                boolean isOptional = true;

                if (mRequiredPermissions != null) {
                    for (String reqPermission : mRequiredPermissions) {
                        if (requestedPermission.equals(reqPermission)) {
                            isOptional = false;
                            break;
                        }
                    }
                }


                if (isOptional) {
                    optionalPermissions.add(requestedPermission);
                }
            }
        }

        // When the manifest requests nothing the array is empty, so loops over the optional list
        // simply run zero times.
        mOptionalPermissions = (String[]) optionalPermissions.toArray(new String[optionalPermissions.size()]);
    }

}
