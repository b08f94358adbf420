// Stand-in for the Crashlytics crash-report kit (the service is not available here): a no-op kit.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
