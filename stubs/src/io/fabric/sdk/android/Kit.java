// Stand-in for Fabric's Kit base type (the Fabric service is not available here).
package io.fabric.sdk.android;

public abstract class Kit {
}
