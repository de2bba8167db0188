/*
 * Drives MainActivity under Robolectric through an auth redirect, a payment start and a restart
 * request, and prints what happens instead of asserting anything. After each step that posts work,
 * the main looper is idled so that work runs before the next step.
 */
package air.RobinsonAIR;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.haxe.lime.HaxeObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the Haxe game's part against MainActivity, which Robolectric launches as Android does. */
@RunWith(RobolectricTestRunner.class)
public class HaxeHostExample {

    @Test
    public void run() {
        // Sends ShadowLog output to standard output, so the log lines written by the HaxeObject
        // and Crashlytics stubs appear in the test run.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        MainActivity.registerAuthCallback(new HaxeObject());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("robinsonair://auth?code=example")));
        // The redirect callback runs only once the queued main-looper task is executed here.
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity.registerUID("player-42");
        MainActivity.jniStartPayment("coins_100", "player-42", new HaxeObject());
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity.registerRestartCall();
        // Reads the activity intent the shadow application recorded when a restart was requested.
        Intent restart = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        System.out.println("started: " + restart + " carrying "
                + restart.getParcelableArrayListExtra("phoenix_restart_intents"));
    }
}
