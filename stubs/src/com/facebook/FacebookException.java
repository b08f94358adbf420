// Stand-in for the Facebook SDK's exception type (the sharing service is not available here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
