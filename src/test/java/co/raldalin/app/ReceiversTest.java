/*
 * Checks how InstallReceiver handles package removals: offline, an uninstall is queued in
 * DBAdapter and an update is dropped; going online flushes the queue to the backend, and later
 * removals are reported directly. removed builds the broadcast intents and queued reads the queue
 * back.
 */
package co.raldalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;

import co.raldalin.app.db.DBAdapter;
import co.raldalin.app.receivers.InstallReceiver;
import co.raldalin.backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    static final String ASHA = "asha@example.com";

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    static Intent removed(String pkg, boolean replacing) {
        // The data URI is "package:" plus the name; EXTRA_DATA_REMOVED is true for an uninstall
        // and false for an update, which alone also gets EXTRA_REPLACING.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10100)
                .putExtra(Intent.EXTRA_DATA_REMOVED, !replacing);
        return replacing ? intent.putExtra(Intent.EXTRA_REPLACING, true) : intent;
    }

    /**
     * Opens its own DBAdapter, reads pkg_name from each queued row, and closes cursor and database
     * so repeated polling leaves nothing open.
     */
    static List<String> queued() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getUninstalledApps();
        List<String> pkgs = new ArrayList<>();
        while (c.moveToNext()) pkgs.add(c.getString(c.getColumnIndex("pkg_name")));
        c.close();
        db.close();
        return pkgs;
    }

    /** A removal offline is queued (an update is not); the connectivity change sets network_state off the main thread and flushes the queue; a removal online is reported. */
    @Test
    public void removalsQueuedOfflineAndReported() {
        Context app = RuntimeEnvironment.getApplication();
        // network_state starts false, so the receiver sees the device as offline.
        assertFalse(TestSupport.prefs().getBoolean("network_state", false));
        new InstallReceiver().onReceive(app, removed("com.example.fit", false));
        new InstallReceiver().onReceive(app, removed("com.example.puzzle", true));
        assertEquals(Arrays.asList("com.example.fit"), queued());

        TestSupport.login(ASHA, "asha123");
        // Logging in alone does not flush the queue.
        assertEquals(Arrays.asList("com.example.fit"), queued());
        // This policy kills the process on any network call from the main thread, so the flush
        // after going online must run elsewhere; the next assert checks the code left the policy
        // as set.
        StrictMode.ThreadPolicy guard = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build();
        StrictMode.setThreadPolicy(guard);
        TestSupport.online();
        assertEquals(guard.toString(), StrictMode.getThreadPolicy().toString());
        // Reset to LAX so the polling and later steps are not under the guard.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        assertTrue(TestSupport.prefs().getBoolean("network_state", false));
        TestSupport.await("flush", () -> queued().isEmpty());
        assertEquals(Arrays.asList("com.example.fit"), Backend.user(ASHA).uninstalls);

        new InstallReceiver().onReceive(app, removed("com.example.puzzle", false));
        TestSupport.await("report", () -> Backend.user(ASHA).uninstalls.size() == 2);
        assertEquals("com.example.puzzle", Backend.user(ASHA).uninstalls.get(1));
        // An online removal goes straight to the backend and leaves the queue empty.
        assertEquals(Collections.emptyList(), queued());
    }
}
