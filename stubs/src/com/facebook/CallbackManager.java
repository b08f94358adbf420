// Stand-in for the Facebook SDK's CallbackManager (the sharing service is not available here):
// no result ever comes back, so it holds nothing.
package com.facebook;

public interface CallbackManager {
    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
