// Stand-in for the Google Play services advertising id: no Play services run here; the id is a
// UUID made once and kept in the app's private "adid" preferences, so it is stable for the device.
// A test may set unavailable to make the look-up throw, as it does on a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static boolean unavailable;

    /**
     * Works on any thread in this stub, whereas the Play services call throws
     * IllegalStateException on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (unavailable) throw new IOException("Google Play services not available");
        SharedPreferences prefs = context.getSharedPreferences("adid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id);
    }

    /**
     * Has no isLimitAdTrackingEnabled in this stub, unlike the Play services Info.
     */
    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
