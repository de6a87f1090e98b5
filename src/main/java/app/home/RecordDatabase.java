/*
 * SQLite helper for a database with RECORD and INBOX tables that deletes rows by id or idpel,
 * inserts rows and runs raw queries. onCreate and onUpgrade do nothing, so both tables must
 * already exist in the database file. Each write method opens the writable database, runs one
 * compiled statement with bound arguments and closes the database again.
 */
package app.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class RecordDatabase extends SQLiteOpenHelper {

	public RecordDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Gets the writable database, opening it if needed, and then closes it.
	 */
	public void closeDatabase(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
	
	public void deleteRecord(int id){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM RECORD WHERE id=?";
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.clearBindings();
		// The int id is bound as a double; every int converts exactly, and SQLite compares it
		// numerically with an integer id.
		stmt.bindDouble(1, id);
		stmt.execute();
		db.close();
	}
	
	public void deleteRecordByIdpel(String idpel){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM RECORD WHERE idpel=?";
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.clearBindings();
		// bindString throws IllegalArgumentException if idpel is null; the same holds for the
		// string arguments of the inserts.
		stmt.bindString(1, idpel);
		stmt.execute();
		db.close();
	}
	
	public void deleteInboxByIdpel(String idpel){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM INBOX WHERE idpel=?";
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.clearBindings();
		stmt.bindString(1, idpel);
		stmt.execute();
		db.close();
	}
	
	/**
	 * Runs the query unchanged with no bound arguments and leaves the database open; the caller
	 * owns the returned cursor and must close it.
	 */
	public Cursor queryRaw(String query){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query,null);
		return cursor;
	}
	
	public void insertRecord(String nama, String idpel, String params){
		SQLiteDatabase db = this.getWritableDatabase();
		// NULL fills the first column and the three values fill the rest in table column order, so
		// the table must have exactly four columns.
		String query = "INSERT INTO RECORD VALUES(NULL, ?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.clearBindings();
		stmt.bindString(1, nama);
		stmt.bindString(2, idpel);
		stmt.bindString(3, params);
		stmt.executeInsert();
		db.close();
	}
	
	public void insertInbox(String nama, String idpel, String params){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "INSERT INTO INBOX VALUES(NULL, ?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.clearBindings();
		stmt.bindString(1, nama);
		stmt.bindString(2, idpel);
		stmt.bindString(3, params);
		stmt.executeInsert();
		db.close();
	}
}
