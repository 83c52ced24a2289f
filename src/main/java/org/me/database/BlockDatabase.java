/*
 * SQLite helper for the Block table, which stores package names with an active flag, in the
 * database file named by PreferenceLoader. The constructor opens one writable handle that the
 * query methods share. If that open fails the handle stays null, which BlockConnector reads as
 * unavailable. The methods catch and log their own exceptions and report failure as false or as a
 * list without database rows. onDestroy closes the handle, after which getDatabase returns null.
 */
package org.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.caltebex.guardian.Global;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.preference.PreferenceLoader;

public class BlockDatabase extends SQLiteOpenHelper implements Constant
{
	
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so every stored row is
	 * lost.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private static final String TABLE_NAME = "Block";
	
	//Database Scheme
	public static final String ID_COLUMN = "id";
	public static final String PACKAGE_COLUMN = "package";
	public static final String ACTIVE_COLUMN = "active";
	
	//Querys
	public static final String PACKAGE_WHERE = "package = ?";
	public static final String ID_WHERE = "id = ?";
	public static final String ACTIVE_WHERE = "active = 1";
	public static final String ID_ORDER = "id DESC";
	public static final String ID_ORDER_SAVE = "id ASC";
	public static final String DATE_ORDER = "date DESC";
	public static final long INVALIDE_ID = -1L;
	
	//Database
	public static final String ACTIVE = "1";
	public static final String PASIVE = "0";
	
	
	/**
	 * Reads at most one row, so existsPackage learns only whether the package is there.
	 */
	public static final String CHECK_NUMBER = "SELECT 1 FROM "+TABLE_NAME+" WHERE "+PACKAGE_COLUMN+" = ? LIMIT 1";
	/**
	 * Filled by String.format with table, column and a comma list; the list goes into the SQL as
	 * raw text, not as bound arguments.
	 */
	public static final String STATMENT_IN = "DELETE FROM %s WHERE %s IN (%s)";
	
	
	/** Obiekt Bazy Danych */
	private SQLiteDatabase mDatabase = null;
	
	/**
	 * Shared by editPackage and addPackage; each clears it first so a key from an earlier call
	 * cannot carry into the next write.
	 */
	private final ContentValues mInsertValues = new ContentValues();
	
	
	//KONSTRUKTOR
	public BlockDatabase(Context context)
	{
		super(context, PreferenceLoader.getDefaultDatabase(context), null, DATABASE_VERSION);
		
		if (
				mDatabase == null 
				|| 
				(mDatabase != null && !mDatabase.isOpen()) 
		)
        {
			try {
				//OTWARCIE DO ZAPISYWANIA
				mDatabase = this.getWritableDatabase();
			} catch (Exception e){
				Log.w("Guardian", "Cant Open Database "+e.getLocalizedMessage());
			}
			if (mDatabase != null) Log.d("Guardian", "Using Database "+mDatabase.getPath());
        }
        
	}
	
	
	public static String getTableName()
	{
		return TABLE_NAME;
	}

	
	
	//Buduje Tebele
	private void createDatabase(SQLiteDatabase database)
	{
		// The package column is UNIQUE, so inserting a package that is already stored fails
		// instead of adding a second row.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
				+ ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ PACKAGE_COLUMN + " VARCHAR(64) UNIQUE, "
				+ ACTIVE_COLUMN + " INTEGER"
				+ ")"
		);
		// The index on active serves the active = 1 filter in selectPackages.
		database.execSQL("CREATE INDEX IF NOT EXISTS IDX_ACTIVE ON "+TABLE_NAME+" ("+ACTIVE_COLUMN+")");
	}

	//Niszczy Tabele
	private void destroyDatabase(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	}


	@Override
	public void onCreate(SQLiteDatabase database)
	{
		createDatabase(database);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		//Delete Old Version
		destroyDatabase(database);
		//Create New Version
		createDatabase(database);
	}
	
	
	public void onDestroy()
	{
		//Close Database
		if (mDatabase != null && mDatabase.isOpen())
		{
			try {
				mDatabase.close();
				mDatabase = null;
				// With the handle closed, releaseMemory asks SQLite to free what memory it can.
				SQLiteDatabase.releaseMemory();
			} catch (Exception e) {
				Log.w("Guardian", "Exception While Close "+e.getLocalizedMessage());
			}
		}
	}

	
	//BAZA
	public SQLiteDatabase getDatabase()
	{
		return mDatabase;
	}
	
	
	
	//USUNIECIE APLIKACJI Z BAZY DANYCH
	public boolean deleteList(List<String> lista)
	{
		boolean result = true;
		try {
			// Entries are matched on the id column, not on package. If implode yields "3,7", the
			// statement becomes DELETE FROM Block WHERE id IN (3,7). The transaction commits only
			// if execSQL returns; an exception rolls it back and the method returns false.
			String ids = Implements.implode(lista, ",");
			
			String statement = String.format(STATMENT_IN, TABLE_NAME, ID_COLUMN, ids);
			mDatabase.beginTransaction();
			try {
				mDatabase.execSQL(statement);
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		} catch (Exception e) {
			Log.d("Guardian", "Can't Delete Applications", e);
			result = false;
		}
		return result;
	}
	
	public void deletePackage(String pkg)
	{
		//Usuniecie aplikacji
		try {
			mDatabase.delete(TABLE_NAME, PACKAGE_WHERE, new String[] {pkg});
		} catch (Exception e) {
			Log.d("Guardian", "Can't Delete Application", e);
		}
	}
	
	
	//UPDATE APLIKACJI W BAZE DANYCH
	public boolean editPackage(long id, boolean active)
	{
		boolean result = false;
		try {
			//Clear Insert Values Obejct
			mInsertValues.clear();
			mInsertValues.put(ACTIVE_COLUMN, (active ? ACTIVE : PASIVE));
			
			// update returns the number of rows changed, so an id with no row gives false rather
			// than an error.
			int affected = mDatabase.update(TABLE_NAME, mInsertValues, ID_WHERE, new String[] {String.valueOf(id)});
			if (affected != 0)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		} catch (Exception e) {
			Log.d("Guardian", "Can't Edit Application", e);
			result = false;
		}
		return result;
	}
	
	
	//DODAWANIE APLIKACJI DO BAZY DANYCH
	public boolean addPackage(String pkg, String state)
	{
		boolean result = false;
		//Incerting Data
		try {
			//Clear Insert Values Obejct
			mInsertValues.clear();
			mInsertValues.put(PACKAGE_COLUMN, pkg);
			mInsertValues.put(ACTIVE_COLUMN, state);
			
			// insertOrThrow throws on a constraint failure such as a duplicate package, and the
			// catch turns that into false. The -1 check covers an insert that reports failure
			// without throwing.
			long id = mDatabase.insertOrThrow(TABLE_NAME, "", mInsertValues);
			if (id != INVALIDE_ID)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		} catch (Exception e) {
			Log.d("Guardian", "Can't Add Application", e);
			result = false;
		}
		return result;
	}
	
	
	public boolean existsPackage(String pkg)
	{
		boolean result = false;
		try 
		{
			Cursor cursor = mDatabase.rawQuery(CHECK_NUMBER, new String[] {pkg});
			// If the cursor fails this check, result stays false, just as for an absent package.
			if (Implements.isValid(cursor))
			{
				try {
					result = (cursor.getCount() > 0);
				} finally {
					//Close
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.d("Guardian", "Can't Find Application", e);
			result = false;
		}
		return result;
	}
	
	
	
	//Pobiera Aplikacje Z Bazy
	public String[] selectPackages(Context context, boolean system, boolean multitask)
	{
		List<String> blockList = new ArrayList<String>();

		// With system true, the list starts with REQUIRE_PROCESS, then the system UI package when
		// multitask is set, then the store package if one is found and not yet listed. This app's
		// own process is added next, whatever the flags.
		if (system)
		{
			blockList.addAll(Arrays.asList(REQUIRE_PROCESS));
			if (multitask) blockList.add("com.android.systemui");
			
			//GetMarket
			String store = Implements.getMarketPackage(context);
			if (store != null && !blockList.contains(store)) blockList.add(store);
		}

		//Blokowana Aplikacja
		blockList.add(Global.THIS_PROCESS);

		try
		{
			// Only rows with active = 1 are read. Each package is appended once, after the fixed
			// entries, and names already present are skipped.
			Cursor cursor = mDatabase.query(TABLE_NAME, 
				new String[]{PACKAGE_COLUMN},
				ACTIVE_WHERE, 
				null, 
				null, 
				null, 
				null, 
				null
			);
			
			if (Implements.isValid(cursor))
			{
				try
				{
					//INSERT Listing In Table
					if (cursor.moveToFirst())
					{
						do
						{
							String app = cursor.getString(cursor.getColumnIndex(PACKAGE_COLUMN));

							//Add Package
							if (!blockList.contains(app)) blockList.add(app);

						} while (cursor.moveToNext());
					}
				}
				//Close Cursor
				finally
				{
					cursor.close();
				}
			}
		} catch (Exception e) {
			// A failed query is logged, and the fixed entries are still returned.
			Log.d("Guardian", "Can't Get Application List", e);
		}

		return blockList.toArray(new String[blockList.size()]);
	}
	
}
