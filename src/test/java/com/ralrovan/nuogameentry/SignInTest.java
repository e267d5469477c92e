/*
 * Tests Play Games sign-in, the replay overlay and third-party sign-in by launching the game
 * activity under Robolectric and answering the screens it starts for a result. setUp clears the
 * static singletons, listeners and sign-in state held by the game's APIs and by the host stubs,
 * then rebuilds the device, so tests do not share state. Each test calls start() first, then
 * drives results through answer(), and checks the engine calls, log lines and dialogs that follow.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.neunion.sdk.NeunionSdk;
import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.google.NuoGoogleGamesServicesApi;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import host.Device;
import host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Play Games sign-in with the replay overlay, and third-party sign-in, as the game and the engine
 * use them.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The launched game; start() must run before answer() or any shadow lookup uses it.
     */
    private NuoActivityGame mGame;

    @Before
    public void setUp() throws Exception {
        // Static state survives between tests in one JVM, so every singleton and listener is
        // cleared before the device is set up again with an APK that has no data.
        Engine.sPrint = false;
        Engine.reset();
        NuoBuildConfiguration.shutdown();
        // The singletons are cleared by reflection, so the next launch builds them again instead
        // of reusing the previous test's client or auth implementation.
        ReflectionHelpers.setStaticField(NuoGooglePlayApi.class, "mSingleton", null);
        ReflectionHelpers.setStaticField(NuoBilling.class, "mSingleton", null);
        ReflectionHelpers.setStaticField(NuoAuthApi.class, "mImpl", null);
        ReflectionHelpers.setStaticField(NeunionSdk.class, "sListener", null);
        ReflectionHelpers.setField(Games.Videos, "mListener", null);
        NeunionSdk.setAccount(null);
        GoogleApiClient.setSignedIn(false);
        Device.setUp(null);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idling then runs whatever
        // the launch posted to the main looper, such as the first sign-in attempt.
        mGame = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup().get();
        Device.idle();
    }

    /** The user leaves the screen the game started last with this answer; gives its request code. */
    private int answer(int resultCode, String action) {
        // Fails if the next screen started for a result has a different action, so each call
        // checks which screen the game opened as well as answering it.
        ShadowActivity.IntentForResult started = shadowOf(mGame).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(mGame).receiveResult(started.intent, resultCode, null);
        Device.idle();
        return started.requestCode;
    }

    /**
     * Only valid for AlertDialog instances; valueOf turns a missing message into "null" rather
     * than throwing.
     */
    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void playerSignsInAndTheReplayOverlayReportsItsDismissal() throws Exception {
        start();
        // Launching builds exactly one client.
        assertEquals(1, Device.logs("PlayServices", "build(").size());
        // Marked signed in before the OK result, so the result leads to a connected client.
        GoogleApiClient.setSignedIn(true);
        assertEquals(9001, answer(Activity.RESULT_OK, GoogleApiClient.ACTION_SIGN_IN));
        assertTrue(NuoGooglePlayApi.getGoogleApiClient().isConnected());

        NuoGoogleGamesServicesApi.showReplayOverlay();
        // The overlay reports two state changes; the engine must receive exactly one onReplay
        // call, the dismissal.
        Games.Videos.overlayStateChanged(1);
        Games.Videos.overlayStateChanged(4);
        assertEquals(Arrays.asList("onReplayUIDismissed()"), Engine.calls("onReplay"));
        // The overlay screen ends with a reconnect-required result, which must leave the client
        // disconnected.
        assertEquals(5001, answer(GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, "com.google.android.gms.games.SHOW_VIDEO_OVERLAY"));
        assertFalse(NuoGooglePlayApi.getGoogleApiClient().isConnected());
    }

    @Test
    public void connectIsCappedAtTwoTriesUnlessForcedAndFollowsThePreference() throws Exception {
        start();
        // The launch attempt's sign-in screen is cancelled, which shows the sign-in-failed
        // message.
        answer(Activity.RESULT_CANCELED, GoogleApiClient.ACTION_SIGN_IN);
        Dialog failed = Device.showingDialog();
        assertEquals(mGame.getString(R.string.debug_sign_in_failed), message(failed));
        failed.dismiss();

        // Two more calls, yet only two connect() lines are logged in all and no new sign-in screen
        // is started, because the cap is reached.
        NuoGooglePlayApi.connect();
        NuoGooglePlayApi.connect();
        Device.idle();
        assertEquals(2, Device.logs("PlayServices", "connect()").size());
        assertNull(shadowOf(mGame).peekNextStartedActivityForResult());

        // A forced login bypasses the cap and adds a third connect().
        NuoGooglePlayApi.forceRequestLogin();
        Device.idle();
        assertEquals(3, Device.logs("PlayServices", "connect()").size());

        // With the google_play preference off, even a forced login connects nothing, and
        // cancelling the pending sign-in screen shows no failure dialog.
        PreferenceManager.getDefaultSharedPreferences(mGame).edit().putBoolean("google_play", false).commit();
        NuoGooglePlayApi.forceRequestLogin();
        Device.idle();
        assertEquals(3, Device.logs("PlayServices", "connect()").size());
        answer(Activity.RESULT_CANCELED, GoogleApiClient.ACTION_SIGN_IN);
        assertNull(Device.showingDialog());
    }

    @Test
    public void withoutPlayServicesTheGameOffersThem() throws Exception {
        // Without the Play services package the game offers them and builds no client.
        shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
        start();
        AlertDialog offer = (AlertDialog) Device.showingDialog();
        assertEquals("Get Google Play services", String.valueOf(shadowOf(offer).getTitle()));
        assertNull(NuoGooglePlayApi.getGoogleApiClient());
        assertTrue(Device.logs("PlayServices", "build(").isEmpty());
        Device.press(offer, AlertDialog.BUTTON_POSITIVE);
        // The offer's positive button opens a VIEW screen for a result.
        assertEquals(19643, answer(Activity.RESULT_CANCELED, Intent.ACTION_VIEW));
    }

    @Test
    public void playServicesThatCannotBeFixedEndTheGame() throws Exception {
        // Replaces the package Device.setUp installed with one that lacks FLAG_SYSTEM; the game
        // must toast, finish, and build no client.
        PackageInfo counterfeit = new PackageInfo();
        counterfeit.packageName = "com.google.android.gms";
        counterfeit.applicationInfo = new ApplicationInfo();
        counterfeit.applicationInfo.packageName = counterfeit.packageName;
        shadowOf(Device.app().getPackageManager()).installPackage(counterfeit);
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GCM: No valid Google Play Services APK found"));
        assertTrue(mGame.isFinishing());
        assertNull(NuoGooglePlayApi.getGoogleApiClient());
    }

    @Test
    public void playServicesLostWhileRunningShowTheirErrorDialogAgain() throws Exception {
        start();
        shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
        NuoGooglePlayApi.connect();
        Device.idle();
        assertEquals("Get Google Play services", String.valueOf(shadowOf(Device.showingDialog()).getTitle()));

        // The game comes back without Play services: the offer's result checks for them again.
        mGame = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup().get();
        // The relaunched game shows the offer again; cancelling the VIEW screen must raise a new
        // dialog instance with the same title.
        AlertDialog offer = (AlertDialog) Device.showingDialog();
        Device.press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(19643, answer(Activity.RESULT_CANCELED, Intent.ACTION_VIEW));
        assertNotSame(offer, Device.showingDialog());
        assertEquals("Get Google Play services", String.valueOf(shadowOf(Device.showingDialog()).getTitle()));
    }

    @Test
    public void neunionSignInReachesTheEngine() throws Exception {
        start();
        // The storefront is switched after launch, so onCreate and initialize run again by hand
        // for the third-party API.
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.NEUNION;
        NuoAuthApi.onCreate(mGame);
        NuoAuthApi.initialize();
        assertTrue(NuoAuthApi.isThirdPartyAuthAvailable());
        // The first login has no account and must fail; the second succeeds with the account name
        // first.
        NuoAuthApi.login();
        NeunionSdk.setAccount("player1");
        NuoAuthApi.login();
        NuoAuthApi.setRoleData("Nuo", "42", "knight", "a1", "a2");
        NuoAuthApi.logout();

        List<String> calls = Engine.calls("native");
        // Exactly three native calls, in order: failure, success, logout.
        assertEquals(3, calls.size());
        assertEquals("nativeLoginFailed()", calls.get(0));
        assertTrue(calls.get(1).startsWith("nativeLoginSuccess(player1:"));
        assertEquals("nativeLogout()", calls.get(2));
        assertEquals(Arrays.asList("setRoleData(Nuo, 42, knight, a1, a2)"), Device.logs("NEUnion", "setRoleData("));
    }

    @Test
    public void otherStorefrontsHaveNoThirdPartySignIn() throws Exception {
        start();
        // Without the third-party storefront these calls must do nothing: no NEUnion log and no
        // native engine call.
        NuoAuthApi.initialize();
        NuoAuthApi.login();
        NuoAuthApi.setRoleData("Nuo", "42", "knight", "a1", "a2");
        NuoAuthApi.logout();
        assertFalse(NuoAuthApi.isThirdPartyAuthAvailable());
        assertTrue(ShadowLog.getLogsForTag("NEUnion").isEmpty());
        assertTrue(Engine.calls("native").isEmpty());
    }
}
