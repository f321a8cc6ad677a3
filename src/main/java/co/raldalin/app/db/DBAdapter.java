/*
 * Wraps the local SQLite table of uninstalled packages that the receivers use as an offline queue.
 * Call open before any insert, query or delete, because open creates the helper and the writable
 * handle; call close afterwards. Each receiver follows the pattern open, one operation, close.
 */
package co.raldalin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import co.raldalin.app.datamodels.App;

public class DBAdapter {
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    private Context context;

    public DBAdapter(Context context) {
        this.context = context;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns this so the call can be chained with an operation.
     */
    public DBAdapter open() throws SQLException {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void insertUninstalledApp(App app) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", app.getPkgName());
        values.put("timestamp", app.getTimestamp());
        database.insert("uninstalled_apps", null, values);
    }

    /**
     * Returns all columns of all rows in no stated order. NetworkChangeReceiver reads and closes
     * this cursor before closing the adapter.
     */
    public Cursor getUninstalledApps() {
        return database.query("uninstalled_apps", null, null, null, null, null, null);
    }

    /**
     * Removes every row with that package name, so one successful report clears a package that was
     * queued twice. Errors are printed, not thrown.
     */
    public void deleteUninstalledApp(String pkgname) {
        try {
            database.delete("uninstalled_apps", "pkg_name=?", new String[]{pkgname});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
