/*
 * Finds the season boundaries around a given instant in a bundled read-only SQLite table. A lazily
 * created singleton wraps a DatabaseHelper that copies the raw resource named seasons into place
 * on first use. Each lookup formats the instant as Beijing wall-clock text, asks for the nearest
 * earlier and later from_ts rows, and parses each one back to epoch milliseconds.
 */
package mingli.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import velsatro.app.Application;

public class SeasonsDatabase {

    private static final String DB_NAME = "seasons";
    private static final int DB_VERSION = 1;
    private static final String TBL_SEASONS = "seasons";
    private static final String FLD_ID = "_id";
    private static final String FLD_FROM_TS = "from_ts";
    private static final String FMT_SQL_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
    private static final String BEIJING_TIMEZONE = "Asia/Harbin";

    private static SeasonsDatabase mInstance;

    public static synchronized SeasonsDatabase getInstance() {
        if( mInstance == null ) {
            DatabaseHelper dbh = null;
            try {
                // getIdentifier yields 0 when no raw resource exists, and DatabaseHelper then
                // copies from the assets folder instead. Any exception leaves mInstance null, so
                // this returns null and tries again on the next call.
                final int id = Application.context().getResources()
                        .getIdentifier( DB_NAME, "raw", Application.context().getPackageName() );
                dbh = DatabaseHelper.factory( Application.context(), DB_NAME, id, DB_VERSION );
            }
            catch( Exception e ) {}
            if( dbh != null ) {
                mInstance = new SeasonsDatabase( dbh );
            }
        }
        return mInstance;
    }

    private DatabaseHelper mHelper;

    private SeasonsDatabase( DatabaseHelper helper ) {
        mHelper = helper;
    }

    public Pair<Long, Long> fetchCurrentSeasonByMonth( long timeInMillis ) {
        final SimpleDateFormat sdf = new SimpleDateFormat( FMT_SQL_TIMESTAMP, Locale.US );
        // Example: timeInMillis 0 becomes the text 1970-01-01 08:00:00, since Beijing is UTC+8.
        sdf.setTimeZone( TimeZone.getTimeZone( BEIJING_TIMEZONE ) );
        final String timestamp = sdf.format( new Date( timeInMillis ) );
        // Among rows starting strictly before the instant, this picks the one with the highest
        // _id. A row starting exactly at the instant matches neither query.
        String query = String.format( "SELECT * FROM %s WHERE %s < datetime('%s') ORDER BY %s DESC LIMIT 1",
                TBL_SEASONS, FLD_FROM_TS, timestamp, FLD_ID );
        final long season1 = fetchTimestamp( query );
        query = String.format( "SELECT * FROM %s WHERE %s > datetime('%s') ORDER BY %s ASC LIMIT 1",
                TBL_SEASONS, FLD_FROM_TS, timestamp, FLD_ID );
        final long season2 = fetchTimestamp( query );
        return new Pair<Long, Long>( season1, season2 );
    }

    private long fetchTimestamp( String query ) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery( query, null );
        // Stays 0 when no row matches or the stored text fails to parse, so either half of the
        // pair can be 0.
        long result = 0l;
        if( cursor.moveToFirst() ) {
            final String value = cursor.getString( cursor.getColumnIndexOrThrow( FLD_FROM_TS ) );
            final SimpleDateFormat sdf = new SimpleDateFormat( FMT_SQL_TIMESTAMP, Locale.US );
            // The stored from_ts text is read as UTC, not in the Beijing zone used to build the
            // WHERE clause.
            sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
            try {
                result = sdf.parse( value ).getTime();
            }
            catch( ParseException e ) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return result;
    }

}
