// Stand-in for the Lime engine's org.haxe.lime.GameActivity (not served, not rebuilt):
// an Activity that hands itself and a main-looper Handler to Extension, with no game view.
package org.haxe.lime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.haxe.extension.Extension;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Extension.mainActivity = this;
        Extension.callbackHandler = new Handler(Looper.getMainLooper());
    }
}
