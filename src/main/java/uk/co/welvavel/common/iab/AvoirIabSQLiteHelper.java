/*
 * Defines the entitlements schema and opens the database file through SQLiteOpenHelper. The helper
 * calls onCreate the first time the database is opened. The table, column and 0/1 constants are
 * shared with the cache class, which builds its queries and values from them.
 */
package uk.co.welvavel.common.iab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AvoirIabSQLiteHelper extends SQLiteOpenHelper 
{
	static final String TAG = "aiabsqlite";
	
    // table and columns
    public static final String TABLE_ENTITLEMENTS = "entitlements";
    
    public static final String COLUMN_SKU = "sku";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_PURCHASED = "purchased";
    
    /**
     * Values written to the purchased column; the reader treats only 1 as purchased.
     */
    public static final int NOT_PURCHASED = 0;
    public static final int PURCHASED = 1;

    // database details
    private static final String DATABASE_NAME = "avoircache.db";
    /**
     * Raising this makes existing databases go through onUpgrade, which only logs, so the table
     * stays as first created.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = 
            "create table " 
            + TABLE_ENTITLEMENTS
            + "(" + 
            		COLUMN_SKU + " text primary key not null, " 
            		+ COLUMN_USER_ID + " text, " 
            		+ COLUMN_PURCHASED + " integer " 
            + ");";


    public AvoirIabSQLiteHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) 
    {
        database.execSQL( DATABASE_CREATE );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) 
    {
        Log.w( TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion );
    }
}
