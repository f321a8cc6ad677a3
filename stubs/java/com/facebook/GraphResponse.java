// Stand-in for the Facebook SDK's Graph API response: the answer's object is handed over on its own.
package com.facebook;

/**
 * Carries no object or error in this stub, unlike the SDK's response, which has getJSONObject and
 * getError.
 */
public class GraphResponse {
}
