// Stand-in for the Twitter kit's tweet composer kit (the service is not available here): a no-op Fabric kit.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
}
