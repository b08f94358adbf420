// Stand-in for Fabric's entry point (the Fabric service is retired and not available here):
// with(...) starts nothing and returns a Fabric that keeps nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
