/*
 * Reads and writes a SQLite table of entitlements keyed by sku, each with a user id and a 0/1
 * purchased flag. open() must come before any query or write, because the database field is set
 * only there. Lookups match a sku for one user or, with "*", for any user, and writes replace the
 * row for that sku.
 */
package uk.co.welvavel.common.iab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AvoirIabEntitlementsCache
{
	private static final String TAG = "aiabcache";
	
	public static class EntitlementRecord
	{
		public String sku;
		public String userId;
		public Boolean purchased;
	}
	
    private SQLiteDatabase database;
    private final AvoirIabSQLiteHelper dbHelper;
    private final String[] allColumns = 
    	{ 
    		AvoirIabSQLiteHelper.COLUMN_SKU,
    		AvoirIabSQLiteHelper.COLUMN_USER_ID,
    		AvoirIabSQLiteHelper.COLUMN_PURCHASED
    	};

    public AvoirIabEntitlementsCache( Context context ) 
    {
        dbHelper = new AvoirIabSQLiteHelper( context );
    }

    public void open() throws SQLException 
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close() 
    {
        dbHelper.close();
    }

    private EntitlementRecord cursorToEntitlementRecord( Cursor cursor)
    {
    	EntitlementRecord record = new EntitlementRecord();
    	record.sku = cursor.getString( cursor.getColumnIndex( AvoirIabSQLiteHelper.COLUMN_SKU ) );
    	record.userId = cursor.getString( cursor.getColumnIndex( AvoirIabSQLiteHelper.COLUMN_USER_ID ) );
    	// A null user column is read back as an empty string.
    	if ( record.userId == null ) record.userId = "";
    	// Any stored value other than 1 reads as not purchased.
    	record.purchased = cursor.getInt( cursor.getColumnIndex( AvoirIabSQLiteHelper.COLUMN_PURCHASED  ) ) == 1;

    	return record;
    }

    /**
     * Since sku is the primary key, at most one row can match, so the result is that row or null.
     * Passing "*" leaves the user column out of the filter.
     */
    public final EntitlementRecord getLatestEntitlementRecordBySku( String sku, String userId )
    {
    	Log.d( TAG, "getEntitlementRecordBySku: " +
            	  "userId (" + userId + ")" +
            	  ", sku (" + sku + ")" );

    	EntitlementRecord result = null;
    	Cursor cursor;
    	if ( userId.equals( "*" ) )
    	{
    		cursor = database.query( 
				AvoirIabSQLiteHelper.TABLE_ENTITLEMENTS, 
				allColumns,
				AvoirIabSQLiteHelper.COLUMN_SKU + " = ? ", 
				new String[] { sku },
				null,
				null,
				null );
    	}
    	else
    	{
    		cursor = database.query( 
				AvoirIabSQLiteHelper.TABLE_ENTITLEMENTS, 
				allColumns,
				AvoirIabSQLiteHelper.COLUMN_SKU + " = ? and " + 
				AvoirIabSQLiteHelper.COLUMN_USER_ID + " = ?",
				new String[] { sku, userId },
				null,
				null,
				null );
    	}
        
        // On an empty result moveToFirst leaves the cursor after the last row, which the next
        // check detects.
        cursor.moveToFirst();
        if ( cursor.isAfterLast())
        {
        	Log.d( TAG, "getEntitlementRecordBySku: no record found " );
            result = null;
        }
        else
        {
        	result = cursorToEntitlementRecord( cursor );
        	Log.d( TAG, "getEntitlementRecordBySku: found " );
        }
        
        // The cursor is closed on both paths before returning.
        cursor.close();

    	return result;
    }

    /**
     * REPLACE on the sku key overwrites any row for that sku, whatever its user. For example,
     * ("a","u1",true) then ("a","u2",false) leaves one row with user u2 and 0.
     */
    public void insertOrUpdateEntitlementRecord( String sku, String userId, Boolean purchased )
    {
    	Log.d( TAG, "insertOrUpdateEntitlementRecord: " +
    		  "sku (" + sku + ")" +
    		  ",userId (" + userId + ")" +
    		  ",purchased (" + purchased + ")" );

    	ContentValues values = new ContentValues();
    	values.put( AvoirIabSQLiteHelper.COLUMN_SKU, sku );
    	values.put( AvoirIabSQLiteHelper.COLUMN_USER_ID, userId );
    	values.put( AvoirIabSQLiteHelper.COLUMN_PURCHASED, purchased ? AvoirIabSQLiteHelper.PURCHASED : AvoirIabSQLiteHelper.NOT_PURCHASED );

    	long res = database.insertWithOnConflict( 
        		AvoirIabSQLiteHelper.TABLE_ENTITLEMENTS, 
        		null, 
        		values, 
        		SQLiteDatabase.CONFLICT_REPLACE 
        );
    	
    	// insertWithOnConflict returns -1 on failure; here that is only logged.
    	if ( -1L == res )
    	{
    		Log.e( TAG, "insertOrUpdateEntitlementRecord: error inserting " );
    	}
    }
}
