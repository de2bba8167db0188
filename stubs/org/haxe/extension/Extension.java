// Stand-in for the Lime engine's org.haxe.extension.Extension (not served, not rebuilt):
// only the two fields that MainActivity reads; GameActivity sets them.
package org.haxe.extension;

import android.app.Activity;
import android.os.Handler;

public class Extension {

    public static Activity mainActivity;
    public static Handler callbackHandler;
}
