package mingli.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The notes list, the scrolling child of the notes screen's SwipeRefreshLayout.
 */
public class SwipeRefreshListView extends ListView {

    public SwipeRefreshListView(Context context) {
        super(context);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
