/*
 * Runs the game activity with in-app billing bound to a Store subclass of PlayStoreBillingService,
 * then checks what NuoBilling hands to the engine through Engine.calls and what it asks of the
 * store under the Billing log tag. setUp clears the engine, the key in StoreKey, the build
 * configuration and the NuoGooglePlayApi and NuoBilling singletons, then binds a new Store, so
 * each test sees one product and its own owned purchases. Purchase screens are answered through
 * Robolectric's ShadowActivity, and signals that reach the engine from background work are awaited
 * for up to 5000 ms.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import host.Device;
import host.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Play billing as the engine drives it while the game runs, against the Play Store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingTest.StoreKey.class)
public class BillingTest {
    /**
     * gems_100 matches the only product Store adds, so queries and buys of it succeed; PLAYER's
     * uuid-7 shows up as purchaserUUID in the buy payload.
     */
    private static final NuoBilling.ProductInfo GEMS = new NuoBilling.ProductInfo("gems_100", 0.99f, 100);
    private static final NuoBilling.PurchaseRequestDeveloperInfo PLAYER = new NuoBilling.PurchaseRequestDeveloperInfo("uuid-7");

    /** The store's key for the purchase check, for the test that makes one; no resource holds it. */
    @Implements(value = ResourceLookup.class, isInAndroidSdk = false)
    public static class StoreKey {
        /**
         * Null, as setUp leaves it, sends every name to the real lookup.
         */
        static String sKey;
        @RealObject private ResourceLookup mLookup;

        @Implementation
        protected String getString(String name) {
            // The Direct reflector calls ResourceLookup's own getString rather than this shadow,
            // which would otherwise call itself again.
            return sKey != null && name.equals("PUBLIC_KEY") ? sKey : reflector(Lookup.class, mLookup).getString(name);
        }

        @ForType(ResourceLookup.class)
        interface Lookup {
            @Direct
            String getString(String name);
        }
    }

    /** The Play Store with one product, and the purchases this test's account owns. */
    private static class Store extends PlayStoreBillingService {
        /**
         * Each entry is {purchase JSON, Base64 signature}, as
         * onlyVerifiedOwnedPurchasesReachTheEngineAndConsume fills it.
         */
        final List<String[]> mOwned = new ArrayList<>();

        Store() {
            super(Device.app());
            // 990000 is the price in millionths of a dollar: the engine receives $0.99 and 0.99
            // for it.
            addProduct("gems_100", "100 Gems", "A pile of gems", 990000, "USD");
        }

        @Override
        protected List<String[]> ownedPurchases() {
            return mOwned;
        }
    }

    private Store mStore;
    private ActivityController<NuoActivityGame> mGame;

    @Before
    public void setUp() throws Exception {
        Engine.sPrint = false;
        Engine.reset();
        // Cleared so no test inherits the key the verification test serves.
        StoreKey.sKey = null;
        NuoBuildConfiguration.shutdown();
        clearPlugins();
        Device.setUp(null);
        mStore = new Store();
        // Binding the BIND intent now connects to this test's Store, so each test starts with
        // fresh products and an empty owned list.
        shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(bindIntent(),
                new ComponentName("com.android.vending", "InAppBillingService"), mStore);
    }

    private static void clearPlugins() {
        ReflectionHelpers.setStaticField(NuoGooglePlayApi.class, "mSingleton", null);
        ReflectionHelpers.setStaticField(NuoBilling.class, "mSingleton", null);
    }

    private static Intent bindIntent() {
        // The same intent is left unresolved in billingNeedsTheStoreAndPlayServices to make the
        // store unreachable.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    private void start(boolean service) {
        mGame = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup();
        if (service) {
            NuoBilling.startService();
            // Idling runs the work startService posted, so the store connection is in place when
            // the test goes on.
            Device.idle();
        }
    }

    /** The user leaves the screen the game started last with this answer. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the earliest activity started for a result not yet taken and returns its intent,
        // so the caller can check which screen it was.
        ShadowActivity.IntentForResult started = shadowOf(mGame.get()).getNextStartedActivityForResult();
        shadowOf(mGame.get()).receiveResult(started.intent, resultCode, data);
        // Idling lets the result handling run before the test looks for the engine's signal.
        Device.idle();
        return started.intent;
    }

    /**
     * Engine calls arrive from background work, so this polls for one with the prefix for up to
     * 5000 ms.
     */
    private static boolean engineGets(String prefix) throws InterruptedException {
        return Device.await(() -> !Engine.calls(prefix).isEmpty(), 5000);
    }

    @Test
    public void productsAndPurchasesGoThroughThePlayStore() throws Exception {
        start(true);
        assertTrue(NuoBilling.canMakePurchases());
        assertEquals("google-play:NONE", NuoBilling.getTrueMarketplace());

        // The unknown product is dropped: only gems_100 reaches the engine.
        NuoBilling.queryList(Arrays.asList(GEMS, new NuoBilling.ProductInfo("unknown", 1f, 1)));
        assertTrue(engineGets("addProduct("));
        assertEquals(Arrays.asList("addProduct(gems_100, 100 Gems, A pile of gems, $0.99, 0.99, 1)"), Engine.calls("addProduct("));

        assertTrue(NuoBilling.buyProduct(GEMS, PLAYER));
        String asked = Device.logs("Billing", "getBuyIntent(gems_100, ").get(0);
        // The payload is the JSON between the getBuyIntent prefix and the closing parenthesis of
        // the logged line.
        JSONObject payload = new JSONObject(asked.substring("getBuyIntent(gems_100, ".length(), asked.length() - 1));
        assertEquals("uuid-7", payload.getString("purchaserUUID"));
        assertTrue(payload.has("playerID"));
        Intent screen = answer(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(PlayStoreBillingService.ACTION_PURCHASE, screen.getAction());
        // A cancelled purchase with RESPONSE_CODE 1 reaches the engine as signal 65000 with value
        // 1 and no data.
        assertTrue(engineGets("pushNativeSignal(65000, "));
        assertEquals(Arrays.asList("pushNativeSignal(65000, 1, null, null)"), Engine.calls("pushNativeSignal("));
    }

    /**
     * purchaseState 0 marks a bought item; the test uses 2 for a refunded one.
     */
    private static String purchase(String sku, int state, String token) {
        return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and encodes the signature in Base64 without line
        // breaks.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void onlyVerifiedOwnedPurchasesReachTheEngineAndConsume() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String bought = purchase("gems_100", 0, "token-a");
        String refunded = purchase("gems_500", 2, "token-b");
        // The first purchase carries another purchase's signature, so it fails verification; the
        // second is signed but refunded; only the third is both valid and bought.
        mStore.mOwned.add(new String[] { purchase("gems_100", 0, "token-x"), sign(keys, bought) });
        mStore.mOwned.add(new String[] { refunded, sign(keys, refunded) });
        mStore.mOwned.add(new String[] { bought, sign(keys, bought) });
        start(true);

        // The build's resources hold no key, so nothing verifies: each purchase is only reported.
        int reports = Device.logs("Firebase", "recordException(null)").size();
        // Counting the reports first keeps earlier ones out of the three expected, one per owned
        // purchase.
        NuoBilling.queryPurchasedItems();
        assertTrue(Device.await(() -> Device.logs("Firebase", "recordException(null)").size() >= reports + 3, 5000));

        // With the public key served, only the third purchase reaches the engine, as signal 65001
        // with gems_100 as data.
        StoreKey.sKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        NuoBilling.queryPurchasedItems();
        assertTrue(engineGets("pushNativeSignal(65001, "));
        List<String> pushed = Engine.calls("pushNativeSignal(");
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).endsWith(", gems_100)"));
        // The receipt is the Base64 text between the fixed prefix and the sku suffix; decoded, it
        // is JSON holding the purchase token and the raw purchase data.
        String receipt = pushed.get(0).substring("pushNativeSignal(65001, 0, ".length(), pushed.get(0).length() - ", gems_100)".length());
        JSONObject fields = new JSONObject(new String(Base64.decode(receipt, Base64.DEFAULT), "UTF-8"));
        assertEquals("token-a", fields.getString("transaction_id"));
        assertEquals(bought, fields.getString("transaction_receipt_raw"));

        // Consuming passes the receipt's token to the store; a second consume of the same receipt
        // returns false.
        assertTrue(NuoBilling.consumeProduct(receipt));
        assertEquals(Arrays.asList("consumePurchase(token-a)"), Device.logs("Billing", "consumePurchase("));
        assertFalse(NuoBilling.consumeProduct(receipt));
    }

    @Test
    public void buyResultsReachTheEngineInOrder() throws Exception {
        start(true);
        // No buy intent for a product the store does not sell: the owned purchases are fetched again.
        assertTrue(NuoBilling.buyProduct(new NuoBilling.ProductInfo("unknown", 1f, 1), PLAYER));
        assertTrue(Device.await(() -> !Device.logs("Billing", "getPurchases(").isEmpty(), 5000));

        NuoBilling.buyProduct(GEMS, PLAYER);
        // A cancel with no data sends nothing to the engine: the expected list holds only the
        // coded answers 1 and 7, in the order they came.
        answer(Activity.RESULT_CANCELED, null);
        NuoBilling.buyProduct(GEMS, PLAYER);
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        NuoBilling.buyProduct(GEMS, PLAYER);
        answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertTrue(engineGets("pushNativeSignal(65000, 7"));
        assertEquals(Arrays.asList("pushNativeSignal(65000, 1, null, null)", "pushNativeSignal(65000, 7, null, null)"),
                Engine.calls("pushNativeSignal("));
    }

    @Test
    public void purchaseUpdatesAreHeardOnlyWhileResumed() throws Exception {
        start(true);
        // After a pause and resume, the broadcast leads to exactly one getPurchases call.
        mGame.pause().resume();
        Device.app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertTrue(Device.await(() -> Device.logs("Billing", "getPurchases(").size() == 1, 5000));

        mGame.pause();
        // While paused the broadcast must add no Billing line at all, so the whole tag is counted
        // before and after.
        int calls = ShadowLog.getLogsForTag("Billing").size();
        Device.app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Device.idle();
        assertEquals(calls, ShadowLog.getLogsForTag("Billing").size());
    }

    @Test
    public void billingNeedsTheStoreAndPlayServices() throws Exception {
        // With the bind intent unresolved the store cannot be reached: the marketplace is still
        // google-play, but purchases are refused and no buy intent is asked for.
        shadowOf(Device.app().getPackageManager()).removeResolveInfosForIntent(bindIntent(), "com.android.vending");
        start(true);
        assertEquals("google-play", NuoBilling.getMarketplace());
        assertFalse(NuoBilling.canMakePurchases());
        assertFalse(NuoBilling.buyProduct(GEMS, PLAYER));
        assertTrue(Device.logs("Billing", "getBuyIntent(").isEmpty());

        // The singletons are cleared so the next start builds billing again; without the Play
        // services package the marketplace becomes unhandled-platform.
        clearPlugins();
        shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
        start(true);
        assertEquals("unhandled-platform", NuoBilling.getMarketplace());
        assertFalse(NuoBilling.canMakePurchases());
    }
}
