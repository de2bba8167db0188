/*
 * Tests MainActivity's static entry points under Robolectric: auth redirect delivery, restart,
 * Crashlytics user id and the payment flow. Recorder stands in for the Haxe callback and turns
 * each call into a string, so assertions compare plain strings. Effects posted to the main looper
 * are checked only after idle(). The billing listener is reached by reflection on MainActivity's
 * static payments field, so renaming either field breaks these tests.
 */
package air.RobinsonAIR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jakewharton.processphoenix.PhoenixActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.haxe.lime.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static class Recorder extends HaxeObject {
        final List<String> calls = new ArrayList<>();

        @Override
        public Object call(String function, Object[] args) {
            // The function name is followed by List.toString of the args, so onAuth with one
            // argument "x" is stored as "onAuth[x]".
            calls.add(function + Arrays.asList(args));
            return null;
        }
    }

    private ActivityController<MainActivity> controller;
    private final Recorder recorder = new Recorder();

    @Before
    public void launch() {
        // The auth callback is static and outlives each activity, so a recorder left by an earlier
        // test is cleared before this test launches.
        MainActivity.registerAuthCallback(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long payErrors() {
        // Tests use this count as the number of failed billing connection attempts, since
        // Robolectric provides no billing service.
        return ShadowLog.getLogsForTag("pay").stream()
                .filter(l -> l.msg.startsWith("Failed to connect to billing client")).count();
    }

    @Test
    public void authRedirectReachesCallbackOnHandler() {
        MainActivity.registerAuthCallback(recorder);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("robinsonair://auth?code=1")));
        // Nothing may be delivered synchronously from newIntent; delivery waits for the looper.
        assertTrue(recorder.calls.isEmpty());
        idle();
        assertEquals(List.of("onAuth[robinsonair://auth?code=1]"), recorder.calls);
    }

    @Test
    public void authRedirectBeforeRegistrationIsDropped() {
        // The redirect arrives while no callback is registered, and registering afterwards must
        // not replay it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("robinsonair://auth?code=2")));
        MainActivity.registerAuthCallback(recorder);
        idle();
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void restartStartsPhoenixWithLaunchIntent() {
        MainActivity.registerRestartCall();
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Intent> next = started.getParcelableArrayListExtra("phoenix_restart_intents");
        // The restart list's first intent must target MainActivity, so the game relaunches into
        // the same activity.
        assertEquals(new ComponentName(controller.get(), MainActivity.class), next.get(0).getComponent());
    }

    @Test
    public void registerUidSetsCrashlyticsUserId() {
        MainActivity.registerUID("user-7");
        // Reads the first FirebaseCrashlytics log entry, which the Crashlytics stub writes as
        // "setUserId " plus the id.
        assertEquals("setUserId user-7", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
    }

    @Test
    public void paymentWithoutStoreLogsFailedSetupAndCallsNothing() {
        MainActivity.jniStartPayment("coins", "uid", recorder);
        idle();
        assertEquals(1, payErrors());
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void purchaseUpdatesReachLatestCallback() throws Exception {
        Recorder latest = new Recorder();
        MainActivity.jniStartPayment("coins", "uid", recorder);
        // A second payment start with a new callback must replace the first one, so only latest
        // should receive purchase updates.
        MainActivity.jniStartPayment("coins", "uid", latest);
        idle();
        String json = "{\"orderId\":\"o1\",\"purchaseToken\":\"tok\",\"productIds\":[\"coins\",\"gems\"],\"purchaseState\":1}";

        PurchasesUpdatedListener listener = listener();
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(new Purchase(json, "sig")));
        // Expected arguments are the purchase token, the first product id ("coins", not "gems"),
        // purchase state 1 and the unchanged JSON.
        assertEquals(List.of("onBuy[tok, coins, 1, " + json + "]"), latest.calls);

        listener.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        // A null purchase list and a USER_CANCELED result must both produce no callback.
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), List.of(new Purchase(json, "sig")));
        assertEquals(1, latest.calls.size());
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void serviceDisconnectedReconnects() throws Exception {
        MainActivity.jniStartPayment("coins", "uid", recorder);
        idle();
        long before = payErrors();
        // A disconnect result is expected to trigger a new connection attempt, which fails again
        // without a store and raises the error count.
        listener().onPurchasesUpdated(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        idle();
        assertTrue(payErrors() > before);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static PurchasesUpdatedListener listener() throws Exception {
        Field payments = MainActivity.class.getDeclaredField("payments");
        payments.setAccessible(true);
        Field listener = Payments.class.getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        // get(null) works because payments is static; the listener is then read from that Payments
        // instance.
        return (PurchasesUpdatedListener) listener.get(payments.get(null));
    }
}
