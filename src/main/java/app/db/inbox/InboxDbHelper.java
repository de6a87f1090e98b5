/*
 * Deletes and inserts rows in the RECORD and INBOX tables of a named SQLite database, keyed by the
 * idpel column. Each method gets the writable database, runs one compiled statement with bound
 * values and closes the database, so the next call opens it again. onCreate and onUpgrade do
 * nothing, so the tables have to exist in the database already.
 */
package app.db.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class InboxDbHelper extends SQLiteOpenHelper {
	public InboxDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

	}
	
	/**
	 * getWritableDatabase opens the database if it is not open, so this call may open it only to
	 * close it.
	 */
	public void closeDb(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();		
	}
	
	public void deleteRecordByCustomerNumber(String customerNumber){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement delete = db.compileStatement("DELETE FROM RECORD WHERE idpel=?"); 
		delete.clearBindings();
		delete.bindString(1, customerNumber);
		delete.execute();
		
		db.close();
		
	}
	public void deleteInboxByCustomerNumber(String customerNumber){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement delete = db.compileStatement("DELETE FROM INBOX WHERE idpel=?"); 
		delete.clearBindings();
		delete.bindString(1, customerNumber);
		delete.execute();
		
		db.close();
		
	}
	
	public void insertRecord(String nama, String idpel, String params){
		SQLiteDatabase db = this.getWritableDatabase();
		
		// NULL goes to the first column, and the three strings bind in order to the next three.
		SQLiteStatement save = db.compileStatement("INSERT INTO RECORD VALUES(NULL, ?, ?, ?)"); 
		save.clearBindings();
		save.bindString(1, nama);
		save.bindString(2, idpel);
		save.bindString(3, params);
		
		save.executeInsert();
		
		db.close();
		
	}
	
	public void insertInbox(String nama, String idpel, String params){
		SQLiteDatabase db = this.getWritableDatabase();
		
		SQLiteStatement save = db.compileStatement("INSERT INTO INBOX VALUES(NULL, ?, ?, ?)"); 
		save.clearBindings();
		save.bindString(1, nama);
		save.bindString(2, idpel);
		save.bindString(3, params);
		
		save.executeInsert();
		
		db.close();
		
	}
}
