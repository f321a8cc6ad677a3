/*
 * Opens or creates the app's SQLite database and defines its one table of queued uninstalls, with
 * an auto-increment id, a package name and a timestamp.
 */
package co.raldalin.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cashninja_db";
    private static final int DATABASE_VERSION = 1;
    public static final String CREATE_UNINSTALL_APPS = "create table if not exists uninstalled_apps (_id integer primary key autoincrement, " +
            "pkg_name text" +
            ",timestamp text);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_UNINSTALL_APPS);
    }

    /**
     * Reruns the create statement; because of if not exists, an existing table and its rows are
     * left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
