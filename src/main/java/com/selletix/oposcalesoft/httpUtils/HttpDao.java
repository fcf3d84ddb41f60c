package com.selletix.oposcalesoft.httpUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Data access for the HTTP picture service. One instance works on one database at a time:
 * StartOld opens the scale's PLU database, StartNew the state database of the picture service.
 * Lists are returned as text, each item preceded by "\n".
 */
public class HttpDao {
    private static final String TAG = "HttpDao";
    private static final String DB_PATH = "/data/data/com.selletix.oposcalesoft_ai/databases";

    /**
     * Only one database is open at a time. StartOld and StartNew each replace it, so every query
     * runs against whichever was opened last.
     */
    private SQLiteDatabase db;

    /** Opens the scale's copy of Default.db; false when it is not there or can't be opened. */
    public boolean StartOld(Context context) {
        // The existence check is needed because openOrCreateDatabase would otherwise create an
        // empty Default.db. A file without a PLU table only fails on the first query.
        File file = new File(DB_PATH + "/Default.db");
        if (!file.exists()) {
            return false;
        }
        return open(file);
    }

    /** Opens or creates StateFlag.db with its State and Cache tables; false when it can't. */
    public boolean StartNew(Context context) {
        File folder = new File(DB_PATH);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (!open(new File(folder, "StateFlag.db"))) {
            return false;
        }
        try {
            createTables();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "StartNew: " + e.toString());
            return false;
        }
    }

    private boolean open(File file) {
        // Closing first means that switching between the two databases never leaves the earlier
        // one open.
        if (db != null) {
            db.close();
        }
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "open " + file + ": " + e.toString());
            // After a failed open db is null, so any query before a successful Start throws
            // NullPointerException.
            db = null;
            return false;
        }
    }

    private void createTables() {
        // IF NOT EXISTS keeps the State and Cache rows across restarts.
        db.execSQL("CREATE TABLE IF NOT EXISTS State(ID INTEGER PRIMARY KEY, State TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Cache(ID INTEGER PRIMARY KEY, Base TEXT, Token TEXT)");
    }

    /** The first column of every row, each preceded by "\n". */
    private String queryList(String sql, String... args) {
        StringBuilder list = new StringBuilder();
        // Example: IDs 1 and 2 give "\n1\n2". No rows give "". A NULL value appends as the text
        // "null".
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                list.append("\n").append(cursor.getString(0));
            }
        }
        return list.toString();
    }

    /** The first column of the first row, or "" when there is none. */
    private String queryOne(String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Counts come back as text such as "3". A NULL value gives "", the same answer as no
            // row.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    // region PLU (the scale's database)
    public String queryPLUCount() {
        return queryOne("SELECT COUNT(*) FROM PLU");
    }

    public void queryIDFromPLU() {
        // Same query as queryID, but the result goes to db_id, which initNew reads.
        HttpController.db_id = queryList("SELECT ID FROM PLU ORDER BY ID");
    }

    public void queryID() {
        HttpController.db_id_All = queryList("SELECT ID FROM PLU ORDER BY ID");
    }

    public void queryName(String id) {
        HttpController.db_name = queryOne("SELECT Name FROM PLU WHERE ID = ?", id);
    }

    public void queryAllName() {
        HttpController.db_name_All = queryList("SELECT Name FROM PLU ORDER BY ID");
    }

    public void queryPathById(String id) {
        HttpController.ImagePathDb = queryOne("SELECT ImagePath FROM PLU WHERE ID = ?", id);
    }

    public String queryNameFromPLUById(String id) {
        return queryOne("SELECT Name FROM PLU WHERE ID = ?", id);
    }

    public String FuzzyQueryById(String s) {
        // instr matches the text anywhere in the ID: "1" finds 1, 10 and 21.
        return queryList("SELECT ID FROM PLU WHERE instr(ID, ?) > 0 ORDER BY ID", s);
    }

    public String FuzzyQueryByName(String s) {
        return queryList("SELECT ID FROM PLU WHERE instr(Name, ?) > 0 ORDER BY ID", s);
    }

    public String pagingQueryIdFromPlu(String offset) {
        // Eight rows a page. The offset is a row count, not a page number: "16" gives the third
        // page.
        return queryList("SELECT ID FROM PLU ORDER BY ID LIMIT 8 OFFSET ?", offset);
    }
    // endregion

    // region State (StateFlag.db)
    public String queryStateCount() {
        return queryOne("SELECT COUNT(*) FROM State");
    }

    public String isCountById(String id) {
        return queryOne("SELECT COUNT(*) FROM State WHERE ID = ?", id);
    }

    public void queryByIdState(String id) {
        HttpController.state = queryOne("SELECT State FROM State WHERE ID = ?", id);
    }

    public void editByIdState(String id, String state) {
        // Changes nothing when the ID has no State row. insState adds that row.
        db.execSQL("UPDATE State SET State = ? WHERE ID = ?", new Object[]{state, id});
    }

    public void insState(String id, String state) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("State", state);
        // SQLiteDatabase.insert logs and returns -1 instead of throwing when the ID already
        // exists.
        db.insert("State", null, values);
    }

    public String pagingQueryIdFromState(String offset) {
        return queryList("SELECT ID FROM State ORDER BY ID LIMIT 8 OFFSET ?", offset);
    }

    /** Adds a State row "0" for each id of HttpController.db_id that has none. */
    public void initNew() {
        // The tables are created again here because dropDatabase may have removed them.
        createTables();
        for (String id : ResponseService.splitString(HttpController.db_id)) {
            // OR IGNORE keeps the State of ids already present. db_id must first be filled by
            // queryIDFromPLU while the PLU database is open.
            db.execSQL("INSERT OR IGNORE INTO State(ID, State) VALUES(?, '0')", new Object[]{id});
        }
    }

    public void dropDatabase() {
        // After this, StartNew or initNew must run again before State or Cache is used.
        db.execSQL("DROP TABLE IF EXISTS State");
        db.execSQL("DROP TABLE IF EXISTS Cache");
    }
    // endregion

    // region Cache (uploaded pictures not yet copied to PLU)
    public void insToCache(String id, String base, String token) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("Base", base);
        values.put("Token", token);
        db.insert("Cache", null, values);
    }

    public void editCacheById(String id, String base, String token) {
        db.execSQL("UPDATE Cache SET Base = ?, Token = ? WHERE ID = ?", new Object[]{base, token, id});
    }

    public String isIdToCache(String id) {
        // ID is the primary key, so the answer is only "0" or "1".
        return queryOne("SELECT COUNT(*) FROM Cache WHERE ID = ?", id);
    }

    public String queryBaseByIdToCache(String id) {
        return queryOne("SELECT Base FROM Cache WHERE ID = ?", id);
    }

    public String queryIdsToCache() {
        return queryList("SELECT ID FROM Cache ORDER BY ID");
    }

    public void delCacheById(String id) {
        db.execSQL("DELETE FROM Cache WHERE ID = ?", new Object[]{id});
    }

    public void delCacheAll() {
        db.execSQL("DELETE FROM Cache");
    }
    // endregion
}
