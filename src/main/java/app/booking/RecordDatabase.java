/*
 * Wraps SQLiteOpenHelper to run SQL against the INBOX table. execute and deleteById each open a
 * writable connection, run one statement and close it, while query hands back a live Cursor on a
 * readable connection for the caller to read. onCreate and onUpgrade do nothing, so the schema is
 * left as found.
 */
package app.booking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class RecordDatabase extends SQLiteOpenHelper {
    public RecordDatabase(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }
    public void execute(String sql)
    {
        SQLiteDatabase database = getWritableDatabase();
        // Runs a statement that returns no rows; an SQL error propagates to the caller as
        // SQLException.
        database.execSQL(sql);
        database.close();
    }

    public void deleteById(int id)
    {
        SQLiteDatabase db = getWritableDatabase();

        String sqlDelete = "DELETE FROM INBOX WHERE id=?";
        SQLiteStatement stmt = db.compileStatement(sqlDelete);

        stmt.clearBindings();
        // The id is bound as a double; SQLite compares numbers by value, so an integer id still
        // matches.
        stmt.bindDouble(1,id);
        stmt.execute();

        db.close();
    }

    public Cursor query(String sql)
    {
        SQLiteDatabase db = getReadableDatabase();
        // The Cursor reads from the open connection, so it must be read before anything closes
        // that connection; no bind arguments are passed, so sql must be complete.
        return db.rawQuery(sql, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }
}
