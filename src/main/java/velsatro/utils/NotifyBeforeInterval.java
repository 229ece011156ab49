/*
 * Holds a fixed list of reminder offsets before an event, from zero up to one day. It turns them
 * into localized labels whose positions match the table, so a list index, an offset in seconds and
 * a label map to one another.
 */
package velsatro.utils;

import android.content.Context;

import java.util.ArrayList;

import mingli.library.R;

public class NotifyBeforeInterval {

    /**
     * Ten offsets in seconds in ascending order, where index 0 means at the event time.
     */
    private static final int[] INTERVALS_IN_SECONDS = {
        0,
        5*60,
        15*60,
        30*60,
        1*3600,
        2*3600,
        4*3600,
        6*3600,
        12*3600,
        24*3600
    };

    private final Context mContext;

    public NotifyBeforeInterval( Context context ) {
        mContext = context;
    }

    public int getIntervalInSeconds( int index ) {
        // Valid indexes are 0 to 9, and any other index throws ArrayIndexOutOfBoundsException.
        return INTERVALS_IN_SECONDS[ index ];
    }

    // Returns 0 when the value is not one of the known intervals
    public static int getIntervalIndex( int fromSeconds ) {
        for( int i = 0; i < INTERVALS_IN_SECONDS.length; i++ ) {
            if( fromSeconds == INTERVALS_IN_SECONDS[i] ) {
                return i;
            }
        }
        return 0;
    }

    public ArrayList<String> getIntervalsStrings() {

        final ArrayList<String> items = new ArrayList<String>();

        for( int i = 0; i < INTERVALS_IN_SECONDS.length; i++ ) {

            final int timeUnit = secondsToTimeUnit( INTERVALS_IN_SECONDS[i] );
            String item = "";

            // Indexes 1 to 3 are minute offsets, 4 is the single hour, 5 to 8 are plural hours and
            // 9 is the day.
            if( i == 0 ) {
                item = mContext.getResources().getString( R.string.note_on_event_time );
            }
            else if( i < 4 ) {
                item = String.format( mContext.getResources().getString( R.string.note_minutes_before ), timeUnit );
            }
            else if( i == 4 ) {
                item = String.format( mContext.getResources().getString( R.string.note_hour_before ), timeUnit );
            }
            else if( i > 4 && i < 9 ) {
                item = String.format( mContext.getResources().getString( R.string.note_hours_before ), timeUnit );
            }
            else {
                item = String.format( mContext.getResources().getString( R.string.note_day_before ), timeUnit );
            }

            items.add( item );

        }

        return items;

    }

    private int secondsToTimeUnit( int seconds ) {
        int timeUnit;
        if( seconds == 0 ) {
            timeUnit = 0;
        }
        else if( seconds < 3600 ) {
            // Example: 900 gives 3600/900 = 4, then 60/4 = 15 minutes. The integer division is
            // exact because each table entry divides the hour evenly.
            timeUnit = 60/( 3600/seconds );
        }
        else if( seconds == 3600 ) {
            timeUnit = 1;
        }
        else if( seconds < 86400 ) {
            // Example: 21600 gives 86400/21600 = 4, then 24/4 = 6 hours.
            timeUnit = 24/( 86400/seconds );
        }
        else {
            timeUnit = 1;
        }
        return timeUnit;
    }

}
