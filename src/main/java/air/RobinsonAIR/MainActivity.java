/*
 * Connects Haxe/Lime game code to Android services. onCreate saves the application context and a
 * Payments instance. Deep-link intents go to a Haxe auth callback once one is registered. Static
 * entry points let Haxe restart the process, set the crash-report user id and start a purchase.
 * The static fields are shared between the activity instance and those entry points, so onCreate
 * must run before registerRestartCall or jniStartPayment.
 */
package air.RobinsonAIR;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.haxe.extension.Extension;
import org.haxe.lime.GameActivity;
import org.haxe.lime.HaxeObject;

public class MainActivity extends GameActivity {

    private static Context appContext;
    private static HaxeObject authCallback;
    private static Payments payments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        payments = new Payments();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // With no auth callback registered, the intent's data is dropped rather than queued.
        if (authCallback == null) {
            return;
        }

        final String dataString = intent.getDataString();

        // The Haxe call is posted to Extension.callbackHandler instead of being made on the thread
        // delivering the intent.
        Extension.callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                authCallback.call("onAuth", new Object[]{dataString});
            }
        });
    }

    public static void registerAuthCallback(HaxeObject callback) {
        authCallback = callback;
    }

    public static void registerRestartCall() {
        ProcessPhoenix.triggerRebirth(appContext);
    }

    public static void registerUID(String client) {
        FirebaseCrashlytics.getInstance().setUserId(client);
    }

    public static void jniStartPayment(String itemId, String uid, HaxeObject callback) {
        Log.d("pay", itemId + " " + uid);

        payments.setCallback(callback);
        payments.setAccountId(uid);
        payments.buy(itemId, Extension.mainActivity);
    }
}
