/*
 * Keeps an SQLite log of events in one table, each row holding a string in the column named
 * "number", a source code and the insert time in milliseconds. The constructor opens the writable
 * database at once, which makes the helper run onCreate or onUpgrade, and keeps the handle in
 * mDatabase for every later call. Each data method wraps its work in try/catch and only logs
 * failures. So if opening failed and mDatabase stays null, calls log and return with no effect,
 * and getCount returns 0; the same holds after onDestroy.
 */
package org.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.me.constant.Constant;

public class LogDatabase extends SQLiteOpenHelper implements Constant
{	
    /**
     * Raising this makes onUpgrade drop the table, so every stored row is lost on a version
     * change.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Log.db";
    
    public static final String TABLE_NAME = "Log";
    public static final String ID_COLUMN = "id";
    public static final String PACKAGE_COLUMN = "number";
    public static final String SOURCE_COLUMN = "source";
    public static final String DATE_COLUMN = "date";

    /**
     * Values for SOURCE_COLUMN; they are stored as text into an INTEGER column, where SQLite's
     * integer affinity keeps them as the numbers 1 and 2.
     */
    public static final String SOURCE_VALID = "1";
    public static final String SOURCE_INVALID = "2";

    /**
     * ORDER BY clauses for newest-first queries; AUTOINCREMENT ids grow with each insert, so
     * ID_ORDER also lists the newest rows first.
     */
    public static final String ID_ORDER = ID_COLUMN + " " + "DESC";   
    public static final String DATE_ORDER = DATE_COLUMN + " " + "DESC";
    
    public static final String GET_COUNT = "SELECT COUNT(*) FROM " + TABLE_NAME;
    /**
     * Filled in by deleteLast; with a maximum id of 500 and LOGS_TRIM of 100 it removes ids below
     * 400, keeping ids 400 to 500. Deleted ids are not reused, so gaps mean fewer rows survive.
     */
    public static final String DELETE_LAST = "DELETE FROM %s" + " " + "WHERE" + " " + "%s < ((SELECT MAX(%s)-%s FROM %s))";
    
    private SQLiteDatabase mDatabase = null;
    
    public LogDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // In a new instance mDatabase is always null here, so the open is always attempted.
        if (mDatabase == null || (mDatabase != null && !mDatabase.isOpen()))
        {
            try
            {		
                mDatabase = getWritableDatabase();		
            }
            catch (Exception ex)
            {
                Log.w("Guardian", "Cant Open Database " + ex.getLocalizedMessage());
            }	
        }
    }	

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID_COLUMN + " " + "INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + PACKAGE_COLUMN + " " + "VARCHAR(32)" + ", " + SOURCE_COLUMN + " " + "INTEGER" + ", " + DATE_COLUMN + " " + "INTEGER" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_SOURCE ON " + TABLE_NAME + " " + "(" + SOURCE_COLUMN + ")");
    }	

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void onDestroy()
    {
        if (mDatabase != null && mDatabase.isOpen())
        {
            try
            {
                // The handle is closed before the field is nulled; releaseMemory then asks SQLite
                // to free cache memory.
                mDatabase.close();
                mDatabase = null;	
                SQLiteDatabase.releaseMemory();		
            }	
            catch (Exception ex)
            {
                Log.w("Guardian", "Exception While Close " + ex.getLocalizedMessage());
            }
        }
    }

    public SQLiteDatabase getDatabase()
    {
        return mDatabase;	
    }

    public long getCount()
    {
        Cursor cursor = null;
        long count = 0;

        try
        {		
            cursor = mDatabase.rawQuery(GET_COUNT, null);

            // moveToFirst is false on an empty cursor, which leaves count at 0.
            if (cursor != null && cursor.moveToFirst())
            {
                count = cursor.getLong(0);
            }
        }
        catch (Exception ex)
        {	
            Log.d("Guardian", "Cant Ge Count " + ex.getLocalizedMessage()); 
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return count;
    }	

    public void deleteAll()
    {
        try
        {
            mDatabase.delete(TABLE_NAME, null, null);
        }
        catch (Exception ex)
        {
            Log.d("Guardian", "Cant Delete All " + ex.getLocalizedMessage());
        }
    }

    public void deleteLast()
    {
        try
        {
            // keeps only the most recent entries by id
            mDatabase.execSQL(String.format(DELETE_LAST, TABLE_NAME, ID_COLUMN, ID_COLUMN, LOGS_TRIM, TABLE_NAME));
        }
        catch (Exception ex)
        {
            Log.w("Guardian", "Cant Delete Last " + ex.getLocalizedMessage());
        }    
    }


    public void addEvent(String packageName, String source)
    {	
        try 
        {
            ContentValues values = new ContentValues();
            values.put(PACKAGE_COLUMN, packageName);
            values.put(SOURCE_COLUMN, source);
            values.put(DATE_COLUMN, System.currentTimeMillis());

            // The date comes from the device clock at insert time, not from the caller.
            mDatabase.insert(TABLE_NAME, "", values);
        }
        catch (Exception ex)
        {
            Log.d("Guardian", "Cant Add To Log " + ex.getLocalizedMessage());
        }
    }
}
