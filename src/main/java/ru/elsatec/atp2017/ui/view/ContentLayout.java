/*
 * A ScrollView around a ViewSwitcher (id content) where a horizontal fling steps to another
 * timestamp with a slide animation. onFinishInflate finds the switcher, builds the gesture
 * detector and loads the four animations. Touches go through the detector both when intercepting
 * and when handling, and a fling reaches doFling. doFling picks a direction, tells the slide
 * listener, and lets initNextView fill the off-screen view. If that gives a timestamp, the
 * switcher shows the view and the application timestamp is updated. Subclasses override initView
 * and getNextTimestamp, and fromHtml renders HTML with drawable images and a generated
 * season-change badge.
 */
package ru.elsatec.atp2017.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.record.Record;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;

public class ContentLayout extends ScrollView implements OnLayoutDidChange, OnTimestampDidChange {

  /**
   * Minimum horizontal travel in pixels for a fling to count as a slide.
   */
  private static final int SLIDE_VIEW_THRESHOLD = 50;

  protected final Context mContext;

  protected ViewSwitcher mViewSwitcher;
  protected OnViewSwitcherSlide mSlideListener;
  protected GestureDetector mGestureDetector;
  protected Animation mSlideLeftIn;
  protected Animation mSlideLeftOut;
  protected Animation mSlideRightIn;
  protected Animation mSlideRightOut;
  /**
   * Passed with the slide direction to DateTime.dateTimeInLimits to decide whether a next
   * timestamp exists; it starts at the NONE value.
   */
  protected int mButtonsState = Record.CalendarButtonsState.NONE.value();

  public ContentLayout(Context context) {
    this(context, null);
  }

  public ContentLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
  }

  public void setOnViewSwitcherSlideListener(OnViewSwitcherSlide slideListener) {
    mSlideListener = slideListener;
  }

  /**
   * Anything that does not implement OnViewSwitcherSlide, including a null listener, is ignored.
   */
  public static void sendOnViewSwitcherSlide(Object obj, Application.SlideViewDirection direction) {
    if (obj != null && obj instanceof OnViewSwitcherSlide) {
      ((OnViewSwitcherSlide) obj).onViewSwitcherSlide(direction);
    }
  }

  @Override
  protected void onFinishInflate() {
    final Context context = getContext();
    super.onFinishInflate();
    mViewSwitcher = (ViewSwitcher) findViewById(R.id.content);
    // Only visible or invisible children are measured, so GONE children do not affect the
    // switcher's size.
    mViewSwitcher.setMeasureAllChildren(false);
    mGestureDetector = new GestureDetector(getContext(), new ContentGestureListener());
    mSlideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
    mSlideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
    mSlideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
    mSlideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
  }

  @Override
  public void onLayoutDidChange() {
    // The layout notification carries no timestamp, so the current one is read from the
    // application.
    final DateTime timestamp = ((MeApplication) Application.instance()).getTimestamp();
    initView(mViewSwitcher.getCurrentView(), timestamp);
  }

  @Override
  public void onTimestampDidChange(DateTime timestamp) {
    initView(mViewSwitcher.getCurrentView(), timestamp);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Intercepting when the detector consumes the event lets a fling that starts over child views
    // reach this layout; otherwise the ScrollView handles it as usual.
    return mGestureDetector.onTouchEvent(event) ? true : super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return mGestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
  }

  class ContentGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return doFling(e1, e2, velocityX, velocityY);
    }
  }

  /**
   * The gesture detector can pass a null first event, which gives false. For example, a move from
   * x=300 to x=200 with 30 px vertical travel gives dx=100 ≥ 50 and dx ≥ dy, so the result is
   * SLIDE_LEFT with DATE_INCREMENT and the left animations. A move of 40 px leaves the direction
   * UNDEFINED.
   */
  public boolean doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean fling = false;
    if (e1 != null && e2 != null) {
      Application.SlideViewDirection direction = Application.SlideViewDirection.UNDEFINED;
      MeApplication.DateTransition transition = MeApplication.DateTransition.UNDEFINED;
      int deltaX = (int) e2.getX() - (int) e1.getX();
      int dx = Math.abs(deltaX);
      int deltaY = (int) e2.getY() - (int) e1.getY();
      int dy = Math.abs(deltaY);
      if (dx >= SLIDE_VIEW_THRESHOLD && dx >= dy) {
        if (deltaX >= 0) {
          direction = Application.SlideViewDirection.SLIDE_RIGHT;
          transition = MeApplication.DateTransition.DATE_DECREMENT;
          mViewSwitcher.setInAnimation(mSlideRightIn);
          mViewSwitcher.setOutAnimation(mSlideRightOut);
        } else {
          direction = Application.SlideViewDirection.SLIDE_LEFT;
          transition = MeApplication.DateTransition.DATE_INCREMENT;
          mViewSwitcher.setInAnimation(mSlideLeftIn);
          mViewSwitcher.setOutAnimation(mSlideLeftOut);
        }
      }
      // The listener is told even when the direction stayed UNDEFINED.
      sendOnViewSwitcherSlide(mSlideListener, direction);
      final DateTime next = initNextView(direction);
      if (next != null) {
        // The next view was already filled by initNextView, so it is shown with the animations
        // chosen above.
        mViewSwitcher.showNext();
        ((MeApplication) Application.instance()).setTimestamp(next, transition);
      }
      // True only when a view was switched; otherwise the event falls back to the ScrollView
      // handling.
      fling = next != null;
    }
    return fling;
  }

  /**
   * Returns null in three cases: when filterTimestamp rejects the candidate, when it equals the
   * current timestamp (no real change), or when initView cannot fill the next view. Otherwise it
   * returns the candidate.
   */
  protected DateTime initNextView(Application.SlideViewDirection direction) {
    final MeApplication app = MeApplication.instance();
    final DateTime timestamp = app.filterTimestamp(app.getMainActivity(), getNextTimestamp(direction));
    return timestamp == null ? null :
      ( ((MeApplication) Application.instance()).getTimestamp().equals(timestamp) ? null :
          (!initView(mViewSwitcher.getNextView(), timestamp) ? null :
              timestamp));
  }

  /**
   * The base version fills nothing and accepts any non-null timestamp; subclasses put their
   * content into the view.
   */
  protected boolean initView(View view, final DateTime timestamp) {
    return timestamp != null;
  }

  protected DateTime getNextTimestamp(Application.SlideViewDirection direction) {
    // Null when dateTimeInLimits rejects the buttons state and direction.
    return !DateTime.dateTimeInLimits(mButtonsState, direction) ? null : DateTime.factoryBaZi();
  }

  /**
   * Image tags are resolved by their source name, and no tag handler is used.
   */
  protected Spanned fromHtml(String data, final int season, final DateTime seasonChange) {
    return Html.fromHtml(data, new Html.ImageGetter() {
      @Override
      public Drawable getDrawable(String source) {
        Drawable drawable = null;
        if (source.equals("ic_season")) {
          drawable = getChangeOfSeasonDrawable();
        }
        if (drawable != null) {
          drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // A source name that matches a drawable resource in this package replaces any badge built
        // above. A name that matches nothing returns the badge, or null.
        final int id = getResources().getIdentifier(source, "drawable", getContext().getPackageName());
        if (id != 0) {
          drawable = getResources().getDrawable(id);
          if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
          }
        }
        return drawable;
      }

      private Drawable getChangeOfSeasonDrawable() {
        BitmapDrawable drawable = null;
        // Without a season change there is no badge, and null is returned.
        if (seasonChange == null) {
          return drawable;
        }
        // For example, 7 hours and 5 minutes gives "07:05".
        final String timeText = String.format("%02d:%02d", seasonChange.getHours(), seasonChange.getMinutes());
        final Paint paint = new Paint();
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        final Rect bounds = new Rect();
        paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        paint.setTextSize(mContext.getResources().getDimension(R.dimen.text_size_small));
        paint.getTextBounds(timeText, 0, timeText.length(), bounds);
        final int padding = (int) mContext.getResources().getDimension(R.dimen.bazi_seasons_padding);
        final int delta = Math.round(mContext.getResources().getDimension(R.dimen.bazi_seasons_border_bottom));
        // The badge is the text bounds plus padding on each side. For example, text of 40x12 with
        // padding 4 gives 48x20. The bitmap is delta pixels taller, and the rows below the
        // rectangle are not drawn.
        final Rect dst = new Rect(0, 0, bounds.width() + padding * 2, bounds.height() + padding * 2);
        final Bitmap logo = Bitmap.createBitmap(dst.width(), dst.height() + delta, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(logo);
        // An even season index uses the middle color and an odd one the begin color.
        paint.setColor(mContext.getResources().getColor(season % 2 == 0 ? R.color.season_middle : R.color.season_begin));
        // Anti-aliasing is off for the filled rectangle's edges and back on for the text.
        paint.setAntiAlias(false);
        canvas.drawRect(dst, paint);
        paint.setColor(mContext.getResources().getColor(R.color.white));
        paint.setAntiAlias(true);
        drawText(canvas, timeText, new PointF(dst.centerX(), dst.centerY()), paint);
        drawable = new BitmapDrawable(mContext.getResources(), logo);
        return drawable;
      }

      private void drawText(Canvas canvas, String word, PointF position, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(word, 0, word.length(), bounds);
        // Center alignment centers the text horizontally. Adding half the text height to the
        // center y lowers the baseline so the glyphs sit roughly centered vertically.
        canvas.drawText(word, position.x, position.y + bounds.height() / 2, paint);
      }
    }, null);
  }
}
