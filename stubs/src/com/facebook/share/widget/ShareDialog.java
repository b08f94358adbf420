// Stand-in for the Facebook SDK's share dialog (the sharing service is not available here):
// canShow is always true; show() keeps the content (getLastShown(), for tests), sends it nowhere
// and calls nothing back.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private ShareLinkContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
    }

    /** The content last passed to show(), or null (not in the real API; for tests). */
    public ShareLinkContent getLastShown() {
        return lastShown;
    }
}
