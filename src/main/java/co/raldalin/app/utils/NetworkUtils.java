/*
 * Probes whether the host behind WebUrls.LOGIN_URL is reachable, using one blocking request, so it
 * has to run off the main thread.
 */
package co.raldalin.app.utils;

import co.raldalin.app.constants.WebUrls;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    // Blocking: true when the server's host answers an HTTP GET (any status) within 3 s.
    public boolean isConnectedToServer() {
        try {
            // Resolving "/" against the login URL keeps only its scheme, host and port, so the
            // probe hits the site root.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(WebUrls.LOGIN_URL), "/").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Forces the connection and the read; timeouts and other IOExceptions land in the
            // catch.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
