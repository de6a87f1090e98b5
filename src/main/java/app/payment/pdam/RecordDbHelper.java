/*
 * Runs deletes, inserts and raw queries on the RECORD table of a named SQLite database. Unlike the
 * inbox helper, each write closes its compiled statement but leaves the database open. onCreate
 * and onUpgrade create nothing.
 */
package app.payment.pdam;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class RecordDbHelper extends SQLiteOpenHelper {
	public RecordDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

	}
	
	public void deleteById(int id){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement delete = db.compileStatement("DELETE FROM RECORD WHERE id=?"); 
		delete.clearBindings();
		// The int id is bound through bindDouble, so 5 is passed as 5.0.
		delete.bindDouble(1, id);
		delete.execute();
		
		delete.close();
		
	}
	
	public void deleteByCustomerNumber(String customerNumber){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement delete = db.compileStatement("DELETE FROM RECORD WHERE idpel=?"); 
		delete.clearBindings();
		delete.bindString(1, customerNumber);
		delete.execute();
		
		delete.close();
		
	}
	
	public Cursor query(String query){
        SQLiteDatabase db = this.getReadableDatabase();  
        // The returned cursor is the caller's to close, and the database stays open so the cursor
        // can still be read.
        Cursor c = db.rawQuery(query, null);
		
		return c;
	}
	
	public void insertRecord(String nama, String idpel, String params){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement save = db.compileStatement("INSERT INTO RECORD VALUES(NULL, ?, ?, ?)"); 
		save.clearBindings();
		save.bindString(1, nama);
		save.bindString(2, idpel);
		save.bindString(3, params);
		
		save.executeInsert();
		
		save.close();
		
	}
}
