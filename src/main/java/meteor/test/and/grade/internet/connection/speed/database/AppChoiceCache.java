/*
 * Keeps a set of chosen app names in a one-table SQLite database and mirrors them in an in-memory
 * list. Every public static call except clearAll goes through getInstance. That call lazily
 * creates the singleton and opens the writable database, then runs initialize and reloads the list
 * from the table, so reads reflect the stored rows. On the first use recorded in shared
 * preferences, the table is cleared and seeded with five default names.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class AppChoiceCache {
    private static final String TAG = AppChoiceCache.class.getSimpleName();
    private static AppChoiceCache instance;
    private static AppChoiceDbHelper dbHelper;
    private static SQLiteDatabase database;
    private Boolean firstUse;
    private List<String> choices;

    public enum AppChoiceColumn implements ColumnKey {
        KEY_NAME(String.class, 1);
        
        final Class type;
        final int version;

        AppChoiceColumn(Class valueType, int versionAdded) {
            this.type = valueType;
            this.version = versionAdded;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.type;
        }

        @Override
        public int getVersion() {
            return this.version;
        }

        private static String columnDefinitions() {
            return DataUtils.buildColumns(values(), DataUtils.ColumnSpec.NO_SESSION_SUFFIXES);
        }
    }

    private static class AppChoiceDbHelper extends SQLiteOpenHelper {
        AppChoiceDbHelper(Context context) {
            super(context, "app_choice_cache", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(AppChoiceCache.createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onUpgrade(database, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, up or down, drops the table and recreates it empty; the defaults
            // are not seeded again because the first-use preference is by then already false.
            db.execSQL(AppChoiceCache.dropTableSql());
            db.execSQL(AppChoiceCache.createTableSql());
        }
    }

    private AppChoiceCache() {
        this.choices = new ArrayList<>();
        this.firstUse = null;
        dbHelper = new AppChoiceDbHelper(Application.getContext());
    }

    private static void ensureInitialized() {
        // The outer check skips locking once both the instance and the database exist; the inner
        // checks stop two threads from creating either one twice.
        if (instance == null || database == null) {
            synchronized (AppChoiceCache.class) {
                if (instance == null) {
                    instance = new AppChoiceCache();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        // These run on every call, not only the first, so each getInstance costs a full read of
        // the table.
        instance.initialize();
        instance.loadChoices();
    }

    private void loadChoices() {
        this.choices.clear();
        Cursor cursor = database.rawQuery("select * from app_choice_cache", null);
        // Reads the first column of every row; an empty table leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                this.choices.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public static AppChoiceCache getInstance() {
        ensureInitialized();
        return instance;
    }

    private static String createTableSql() {
        // The UNIQUE ... ON CONFLICT REPLACE constraint means that adding a name which is already
        // stored keeps a single row for it.
        return "create table app_choice_cache (" + AppChoiceColumn.columnDefinitions() + ", UNIQUE(" + AppChoiceColumn.KEY_NAME + ") ON CONFLICT REPLACE )";
    }

    private static String dropTableSql() {
        return "drop table if exists app_choice_cache";
    }

    public static void add(String choice) {
        getInstance().choices.add(choice);
        ContentValues cv = new ContentValues();
        cv.put(AppChoiceColumn.KEY_NAME.getName(), choice);
        getInstance();
        database.insertWithOnConflict("app_choice_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void remove(String choice) {
        // Removal uses equals on the list and a parameterized delete on the table, so a name that
        // is not stored changes nothing.
        getInstance().choices.remove(choice);
        getInstance();
        database.execSQL("delete from app_choice_cache where " + AppChoiceColumn.KEY_NAME.getName() + "=?", new Object[]{choice});
    }

    public static void clearAll() {
        try {
            // Does nothing before the database has been opened, and any failure is logged rather
            // than thrown.
            if (database != null) {
                database.execSQL("delete from app_choice_cache");
            }
        } catch (Exception e) {
        	Logger.error(TAG, "deleteAllData", e);
        }
    }

    public static boolean contains(String choice) {
        return getInstance().choices.contains(choice);
    }

    // On first use the table is seeded with a default set of apps.
    private void initialize() {
        // The preference is read once per instance and then cached; after seeding it is written as
        // false with commit, which blocks until the value is saved.
        if (this.firstUse == null) {
            this.firstUse = Application.getContext().getSharedPreferences("preferences", 0).getBoolean("app_choice_cache_first_use", true);
        }
        if (this.firstUse) {
            // Clearing first makes seeding start from an empty table; the five defaults then
            // replace the list and are inserted one by one.
            clearAll();
            List<String> defaultChoices = new ArrayList<>();
            defaultChoices.add("Youtube");
            defaultChoices.add("Facebook");
            defaultChoices.add("WhatsApp");
            defaultChoices.add("Chrome");
            defaultChoices.add("Google Maps");
            this.choices = defaultChoices;
            for (String choice : this.choices) {
                ContentValues cv = new ContentValues();
                cv.put(AppChoiceColumn.KEY_NAME.getName(), choice);
                if (database != null) {
                    database.insertWithOnConflict("app_choice_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            Application.getContext().getSharedPreferences("preferences", 0).edit().putBoolean("app_choice_cache_first_use", false).commit();
            this.firstUse = false;
            // Returns early so seeding skips loadChoices here; ensureInitialized still reloads the
            // list right afterwards.
            return;
        }
        loadChoices();
    }
}
