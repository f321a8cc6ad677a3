// Stand-in for the Facebook SDK's error type: a failed sign-in or request.
package com.facebook;

/**
 * Only a no-argument constructor in this stub; the SDK's class also takes a message.
 */
public class FacebookException extends RuntimeException {
}
