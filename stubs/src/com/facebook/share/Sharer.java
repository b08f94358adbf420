// Stand-in for the Facebook SDK's Sharer (the sharing service is not available here): only its
// Result type is used.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
