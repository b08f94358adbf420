// Stand-in for Fabric's entry point (the Fabric service is retired and not available here):
// with(...) starts nothing and returns a Fabric holding the kits.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }

    public List<Kit> getKits() {
        return kits;
    }
}
