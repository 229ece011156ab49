package ru.elsatec.atp2017.content;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implement work with local database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_PATH = ContentManager.DB_PATH;

	private SQLiteDatabase mDB;
	private final Context mContext;
	private final String mFilepath;

	/**
	 * Opens the database before returning, so the caller receives a helper that already holds a
	 * read-only connection.
	 */
	public static DatabaseHelper factory(Context context, String dbName, int version)
			throws IOException, SQLException {
		DatabaseHelper result = new DatabaseHelper(context, dbName, version);
		result.openDatabase(dbName);
		return result;
	}

	private DatabaseHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		mContext = context;
		// DB_PATH ends with "/", so plain concatenation gives a valid file path.
		mFilepath = DB_PATH + dbName;
	}

	public void openDatabase(String dbName) throws IOException, SQLException {
		// Repeated calls do nothing while the handle is open. Once it is closed, the next call
		// checks or copies the file again and then reopens it.
		if (mDB == null || !mDB.isOpen()) {
			_createDatabase(dbName);
			mDB = SQLiteDatabase.openDatabase(mFilepath, null,
					SQLiteDatabase.OPEN_READONLY);
		}
	}

	/**
	 * Closes the read-only handle opened here first. The parent class then closes any handle it
	 * created through getReadableDatabase.
	 */
	@Override
	public synchronized void close() {
		if (mDB != null) {
			mDB.close();
		}

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * onCreate is empty, so a version change leaves the copied file as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/* ************* Creates a empty database on the system and rewrites it with your own database. */
	private void _createDatabase(String dbName) throws IOException {
		if (_isDatabaseExists()) {
			// NOP
		} else {
			// Lets SQLiteOpenHelper create the databases directory and a file at this path before
			// the asset copy overwrites it. That first connection is closed, so that it does not
			// keep the empty database it saw once the copy has replaced the file.
			this.getReadableDatabase().close();
			try {
				_copyDatabase(dbName);
			} catch (IOException e) {
				// The file left behind is no database: the next start copies again.
				new File(mFilepath).delete();
				throw new Error("Error copying database.");
			}
		}
	}

	/* ************* Check if the database already exist to avoid re-copying the file each time you open the application. */
	private boolean _isDatabaseExists() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(mFilepath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLException e) {
			// empty
		}
		
		if (db != null)
			db.close();

		// Existence means the file opens as SQLite. A file that fails to open counts as missing
		// and is copied again.
		return (db == null ? false : true);
	}

	/* ************* Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. This is done by transferring byte stream. */
	private void _copyDatabase(String dbName) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = mContext.getAssets().open(dbName);
			out = new FileOutputStream(mFilepath);

			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read reports end of stream.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Output is flushed and closed before input is closed, and each close failure is
			// handled separately.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
