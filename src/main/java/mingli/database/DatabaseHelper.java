package mingli.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import velsatro.app.AppGlobals;

/**
 * Creates the database helper object. If a database file with the specified
 * database name does not exist, a new physical database file will be created
 * and the contents of the database (taken from the given raw resource, or
 * from the 'assets' folder when no resource is given) will be copied into it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;
    private final String mFilepath;

    /**
     * A value of 0 means the data is copied from the assets file named after the database instead
     * of a raw resource.
     */
    private int mResourceId;
    private SQLiteDatabase mDB;

    public static DatabaseHelper factory( Context ctx, String name, int res, int version ) throws IOException, SQLException {
        final DatabaseHelper db = new DatabaseHelper( ctx, name, res, version );
        // Copies the file if needed and opens the read-only handle, so callers get an instance
        // that is ready to use.
        db.openDatabase( name );
        return db;
    }

    private DatabaseHelper( Context ctx, String name, int res, int version ) {
        this( ctx, name, version );
        mResourceId = res;
    }

    private DatabaseHelper( Context ctx, String name, int version ) {
        super( ctx, name, null, version );
        mContext = ctx;
        mFilepath = AppGlobals.DB_PATH + name;
    }

    public void openDatabase( String name ) throws IOException, SQLException {
        if( mDB == null || !mDB.isOpen() ) {
            _createDatabase( name );
            // This handle is opened straight from mFilepath and is separate from the one
            // SQLiteOpenHelper manages.
            mDB = SQLiteDatabase.openDatabase( mFilepath, null, SQLiteDatabase.OPEN_READONLY );
        }
    }

    @Override
    public synchronized void close() {
        if( mDB != null ) {
            mDB.close();
        }
        // Closes both this class's own handle and the one held by SQLiteOpenHelper.
        super.close();
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {}

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // Does nothing, and a new version does not replace an existing file. A copy only happens
        // when the file cannot be opened.
        onCreate( db );
    }

    private void _createDatabase( String name ) throws IOException {
        if( !_isDatabaseExists() ) {
            // Lets SQLiteOpenHelper create its database file and parent directory before the copy
            // writes to mFilepath. That first connection is closed, so that it does not keep the
            // empty database it saw once the copy has replaced the file.
            this.getReadableDatabase().close();
            try {
                _copyDatabase( name );
            }
            catch( IOException e ) {
                throw new Error( "Error copying database." );
            }
        }
    }

    private boolean _isDatabaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            // Existence is tested by opening the file. A missing file and an unopenable one both
            // count as absent and trigger a copy.
            checkDB = SQLiteDatabase.openDatabase( mFilepath, null, SQLiteDatabase.OPEN_READONLY );
        }
        catch( SQLException e ) {}
        if( checkDB != null ) {
            checkDB.close();
        }
        return checkDB == null ? false : true;
    }

    private void _copyDatabase( String name ) throws IOException {

        InputStream inpStream = null;
        OutputStream outStream = null;

        try {

            if( mResourceId != 0 ) {
                inpStream = mContext.getResources().openRawResource( mResourceId );
            }
            else {
                inpStream = mContext.getAssets().open( name );
            }
            outStream = new FileOutputStream( mFilepath );
            final byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns 0 or -1.
            while( ( length = inpStream.read( buffer ) ) > 0 ) {
                outStream.write( buffer, 0, length );
            }

        }
        catch( IOException e ) {
            // Failures are printed, not thrown. A failed copy can leave a partial file that
            // openDatabase still opens.
            e.printStackTrace();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if( outStream != null ) {
                try {
                    // Flushed before closing so buffered bytes reach the file.
                    outStream.flush();
                    outStream.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }
            }
            if( inpStream != null ) {
                try {
                    inpStream.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }

    }

}
