package main.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class DrawableUtils {

    public static Drawable tintDrawableWithWhite(final Drawable drawable) {
        // mutate() keeps the white filter off other drawables that share this one's state. SRC_IN
        // paints white where the source is opaque and keeps its alpha.
        drawable.mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Wraps the first case-insensitive match of filter in a blue font tag. For example, "Moscow"
     * with "mos" gives "<font ...>Mos</font>cow". Returns null when either argument is null or
     * nothing matches.
     */
    public static Spanned highlightCharacters(final String query, final String filter) {
        Spanned highlight = null;
        if (query != null && filter != null) {
            String text = null;
            if (query.toLowerCase().contains(filter.toLowerCase())) {
                final int start = query.toLowerCase().indexOf(filter.toLowerCase());
                final int end = start + filter.length();
                text = query.substring(0, start) + "<font color=\"#0082ff\">" + query.substring(start, end) + "</font>" + query.substring(end, query.length());
            }
            if (text != null) {
                // The one-argument fromHtml is deprecated from API 24 on, so the mode overload is
                // used there.
                if (Build.VERSION.SDK_INT >= 24) {
                    highlight = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    highlight = Html.fromHtml(text);
                }
            }
        }
        return highlight;
    }

}
