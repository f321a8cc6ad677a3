// Stand-in for Facebook Audience Network: no ad service runs here; no error is ever reported.
package com.facebook.ads;

/**
 * Holds no code or message in this stub; the Audience Network class has getErrorCode and
 * getErrorMessage.
 */
public class AdError {
}
