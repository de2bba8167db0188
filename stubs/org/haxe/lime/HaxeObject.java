// Stand-in for the Lime engine's org.haxe.lime.HaxeObject (not served, not rebuilt):
// the Haxe side of a callback; call() logs what the game would receive and returns null.
package org.haxe.lime;

import android.util.Log;

import java.util.Arrays;

public class HaxeObject {

    public Object call(String function, Object[] args) {
        Log.i("HaxeObject", function + " " + Arrays.toString(args));
        return null;
    }
}
