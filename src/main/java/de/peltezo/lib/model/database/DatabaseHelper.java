/*
 * Creates and opens the SQLite file that queues requests for later sending, with one table whose
 * rows hold an autoincrement id, an integer kind, a timestamp and text post parameters. Android
 * runs onCreate to build the table the first time the file is opened. The column constants are
 * public so the DAO can name them in queries.
 */
package de.peltezo.lib.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "peltezo_survey_lib.db";
    
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "requests";
    
    /**
     * The constructor is private, so this factory is the only way to get a helper.
     */
    public static DatabaseHelper newInstance(Context context) {
        return new DatabaseHelper(context);
    }
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_POSTPARAMS = "postParams";
    
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_KIND + " integer not null, " +
            COLUMN_TIMESTAMP + " integer not null, " +
            COLUMN_POSTPARAMS + " text not null);";
    
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
