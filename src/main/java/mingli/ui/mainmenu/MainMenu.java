/*
 * Builds a slide-in menu panel on a FrameLayout, which sizes its container from the screen's
 * diagonal when inflated. It adds one of two headers depending on whether a sync id is stored, and
 * starts hidden. Callers add rows with addMenuItems, open and close the panel with show and hide,
 * and pass touches to handleTouchOutside so a tap elsewhere dismisses it. The synced header's
 * button starts a SynchronizationManager that reports back to this view; a finished sync refreshes
 * the sync-age text and the record count shown on the first row, and a failed one opens a dialog.
 * MainMenuListener receives row clicks, the end of hiding and the request from the not-synced
 * button.
 */
package mingli.ui.mainmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import velsatro.utils.MingliLibUtils;

import mingli.database.SynchronizationDatabase;
import mingli.library.R;
import mingli.sync.manager.SynchronizationManager;
import mingli.sync.preferences.MingliLibPreferences;

public class MainMenu extends FrameLayout implements SynchronizationManager.SynchronizationManagerListener {
	
	/**
	 * May stay null; every call through it is guarded.
	 */
	private MainMenuListener mListener;
	private final Context mContext;
	private List<MainMenuItemData> mItems = new ArrayList<MainMenuItemData>();
	private ListView mMenuListView;
	private RelativeLayout mContainerLayout;
	private FrameLayout mHeaderLayout;
	/**
	 * Only assigned when the synced header is inflated, so it is null in the not-synced layout.
	 */
	private TextView mSyncPeriodTextView;
	private MingliLibPreferences mPrefs;
	/**
	 * Size of the synchronization database's record list, re-read by show and refreshMenu and
	 * displayed only on row 0.
	 */
	private int mRecordsCount;
	
	/**
	 * Formatted with %c into a single char and drawn with the icon font.
	 */
	private static final int SYNC_ICON_SYMBOL_ID = 955;
	/**
	 * Milliseconds, shared by the fade and slide of both show and hide.
	 */
	private static final int ANIMATION_DURATION = 200;
	
	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public MainMenu(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In a layout-editor preview the preferences singleton and the Activity-based setup are
		// skipped.
		if (!isInEditMode()) {
			mPrefs = MingliLibPreferences.getInstance();
			initViews();
		}
	}
	
	/**
	 * Needs initViews to have run, since it uses mMenuListView. Each call appends and installs a
	 * fresh adapter, which also gives show the adapter it casts.
	 */
	public void addMenuItems(MainMenuItemData... items) {
		for (int i = 0; i < items.length; i++) {
			mItems.add(items[i]);
		}
		mMenuListView.setAdapter(new MenuItemsAdapter());
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					// Rows map one to one onto mItems, so position is the index in the order items
					// were added.
					mListener.onMenuItemClick(position);
				}
			}
		});
	}
	
	public void setMainMenuListener(MainMenuListener listener) {
		mListener = listener;
	}
	
	public void show() {
		// Only a GONE panel is opened; calling show while it is visible does nothing.
		if (getVisibility() == GONE) {
			mRecordsCount = SynchronizationDatabase.getInstance().getRecords().size();
			((MenuItemsAdapter) mMenuListView.getAdapter()).notifyDataSetChanged();
			if (mSyncPeriodTextView != null) {
				mSyncPeriodTextView.setText(getSyncPeriodString(MingliLibPreferences.getInstance().getSyncTime()));
			}

			setVisibility(VISIBLE);
			
			// Slides the container up from 50 pixels below while the whole view fades in over the
			// same duration.
			Animation translateAnimation = new TranslateAnimation(0, 0, 50, 0);
			translateAnimation.setDuration(ANIMATION_DURATION);
			translateAnimation.setInterpolator(new DecelerateInterpolator());

			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(ANIMATION_DURATION);
			alphaAnimation.setInterpolator(new DecelerateInterpolator());

			startAnimation(alphaAnimation);
			mContainerLayout.startAnimation(translateAnimation);
		}
	}
	
	public void hide() {
		// GONE and onHide are only applied when the fade ends, so the panel stays visible during
		// the animation.
		if (getVisibility() == VISIBLE) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setInterpolator(new DecelerateInterpolator());
			alphaAnimation.setDuration(ANIMATION_DURATION);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(GONE);
					if (mListener != null) {
						mListener.onHide();
					}
				}
			});

			// Mirrors show: the container drops 50 pixels while it fades out.
			Animation translateAnimation = new TranslateAnimation(0, 0, 0, 50);
			translateAnimation.setDuration(ANIMATION_DURATION);
			translateAnimation.setInterpolator(new DecelerateInterpolator());

			startAnimation(alphaAnimation);
			mContainerLayout.startAnimation(translateAnimation);
		}
	}
	
	/**
	 * Reacts only to ACTION_DOWN while the panel is not GONE. If the raw screen point lies outside
	 * every exclude view and outside both the header and the list, it starts hide and returns
	 * true. Otherwise it returns false so the caller can pass the event on. excludeViews must be
	 * non-null.
	 */
	public boolean handleTouchOutside(View[] excludeViews, MotionEvent event) {
		boolean handled = false;
		if (getVisibility() != GONE && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!isPointInsideExcludeViews(excludeViews, event.getRawX(), event.getRawY()) &&
				!isPointInsideViews(new View[]{mHeaderLayout, mMenuListView}, event.getRawX(), event.getRawY())) {
				hide();
				handled = true;
			}
		}
		return handled;
	}
	
	private void initViews() {
		mContainerLayout = (RelativeLayout) findViewById(R.id.container_layout);
		// The cast assumes the container is a direct child of this FrameLayout.
		FrameLayout.LayoutParams containerParams = (LayoutParams) mContainerLayout.getLayoutParams();
		containerParams.width = calculateMenuWidth();
		mContainerLayout.setLayoutParams(containerParams);
		mMenuListView = (ListView) findViewById(R.id.menu_list_view);
		// An empty sync id selects the not-synced header; any other value selects the synced one.
		if (mPrefs.getSyncId().length() == 0) {
			mHeaderLayout = (FrameLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_main_menu_header_not_synced, mContainerLayout, false);
			// Inserted at index 0, so the header is the container's first child. The findViewById
			// lookups below can then reach its views through this view's tree.
			mContainerLayout.addView(mHeaderLayout, 0);
			ImageView bgImageview = (ImageView) findViewById(R.id.header_bg_image_view);
			// Multiplying by mid-grey darkens the header image.
			bgImageview.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
			Button goAdvancedButton = (Button) findViewById(R.id.not_synced_button);
			goAdvancedButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activateLite();
				}
			});
		} else {
			mHeaderLayout = (FrameLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_main_menu_header_synced, mContainerLayout, false);
			mContainerLayout.addView(mHeaderLayout, 0);
			TextView userNameTextView = (TextView) findViewById(R.id.user_name_text_view);
			userNameTextView.setTypeface(MingliLibUtils.getMoveoSansCondSemiBoldFont(mContext));
			userNameTextView.setText(mPrefs.getUserName());
			TextView userEmailTextView = (TextView) findViewById(R.id.user_email_text_view);
			userEmailTextView.setTypeface(MingliLibUtils.getMoveoSansCondItalicFont(mContext));
			userEmailTextView.setText(mPrefs.getUserEmail());
			TextView syncPeriodTitleTextView = (TextView) findViewById(R.id.sync_period_title_text_view);
			syncPeriodTitleTextView.setTypeface(MingliLibUtils.getMoveoSansCondMediumFont(mContext));
			mSyncPeriodTextView = (TextView) findViewById(R.id.sync_period_text_view);
			mSyncPeriodTextView.setTypeface(MingliLibUtils.getMoveoSansCondSemiBoldFont(mContext));
			TextView syncIconTextView = (TextView) findViewById(R.id.sync_button_icon);
			syncIconTextView.setTypeface(MingliLibUtils.getMingliIconsFont(mContext));
			syncIconTextView.setText(String.format("%c", SYNC_ICON_SYMBOL_ID));
			TextView syncTitleTextView = (TextView) findViewById(R.id.sync_button_title);
			syncTitleTextView.setText(mContext.getResources().getString(R.string.do_sync));
			LinearLayout syncButtonLayout = (LinearLayout) findViewById(R.id.sync_button_layout);
			syncButtonLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startSynchronization();
				}
			});

			// Also fills the sync text and sets an adapter if none exists yet.
			refreshMenu(mPrefs.getSyncTime());
		}
		// Starting GONE is what lets the first show pass its visibility check.
		setVisibility(GONE);
	}
	
	/**
	 * Derives the diagonal in inches from pixels and dpi on each axis. It returns 80% of the width
	 * up to 5.7 inches, 60% above that up to 7.2, and 40% beyond. For example, 1080x1920 at 440
	 * dpi gives 2.45 by 4.36 inches, about 5.0 diagonal, so 0.8*1080 = 864 pixels.
	 */
	private int calculateMenuWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int widthInPixels = dm.widthPixels;
	    int heightInPixels = dm.heightPixels;
	    double widthInInches = (double)widthInPixels / dm.xdpi;
        double heightInInches = (double)heightInPixels / dm.ydpi;
        double screenInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));
        float screenPercentage = 0.8f; 
        if ((screenInInches > 5.7f) && (screenInInches <= 7.2f)) {
        	screenPercentage = 0.6f;
        } else if (screenInInches > 7.2f) {
        	screenPercentage = 0.4f;
        }
        return Math.round(widthInPixels*screenPercentage);
	}
	
	/**
	 * Returns true as soon as the point is strictly inside one view's on-screen bounds; a point on
	 * an edge or an empty array gives false.
	 */
	private boolean isPointInsideViews(View[] views, float x, float y) {
		boolean inside = true;
		int[] location = new int[2];
		for (int i = 0; i < views.length; i++) {
			views[i].getLocationOnScreen(location);
			int left = location[0];
			int top = location[1];
			if (x>left && x<left+views[i].getWidth() && y>top && y<top+views[i].getHeight()) {
				return inside;
			}
		}
		inside = false;
		return inside;
	}
	
	/**
	 * Same bounds test as isPointInsideViews, applied to the caller's exclude views.
	 */
	private boolean isPointInsideExcludeViews(View[] views, float x, float y) {
		boolean inside = true;
		int[] location = new int[2];
		for (int i = 0; i < views.length; i++) {
			views[i].getLocationOnScreen(location);
			int left = location[0];
			int top = location[1];
			if (x>left && x<left+views[i].getWidth() && y>top && y<top+views[i].getHeight()) {
				return inside;
			}
		}
		inside = false;
		return inside;
	}

	/**
	 * syncTime is in seconds, hence the multiply by 1000. A value of 0 yields an empty string.
	 * Otherwise the result is today, yesterday, or the count followed by a plural word.
	 */
	private String getSyncPeriodString(long syncTime) {
		String syncPeriodString = "";
		if (syncTime != 0) {
			Calendar syncTimeCalendar = Calendar.getInstance();
			syncTimeCalendar.setTimeInMillis(syncTime*1000);
			Calendar now = Calendar.getInstance();
			int daysAgo = daysBetween(syncTimeCalendar, now);
			int lastTwoDigits = daysAgo % 100;
			int lastDigit = lastTwoDigits % 10;
			if (daysAgo == 0) {
				syncPeriodString = mContext.getResources().getString(R.string.synced_today);
			} else if (daysAgo == 1) {
				syncPeriodString = mContext.getResources().getString(R.string.synced_yesterday);
			} else {
				// Plural form of "days" chosen by the last digits of the count
				String daysAgoString;
				// A last digit of 1 picks synced_day1_ago (21), 2 to 4 pick synced_day2_ago (22 or
				// 103), and 0, 5 to 9 and any 10 to 19 ending pick synced_days_ago. For 22: the
				// tens digit is 2 and (2-1)&12 is 0, while (2-1)&3 is 1, so day2.
				if (lastTwoDigits/10 == 1 || ((lastDigit-1)&12)>0) {
					daysAgoString = mContext.getResources().getString(R.string.synced_days_ago);
				} else if (((lastDigit-1)&3)>0) {
					daysAgoString = mContext.getResources().getString(R.string.synced_day2_ago);
				} else {
					daysAgoString = mContext.getResources().getString(R.string.synced_day1_ago);
				}
				syncPeriodString = String.format("%s %s", daysAgo, daysAgoString);
			}			
		}
		return syncPeriodString;
	}
	
	private static int daysBetween(Calendar day1, Calendar day2) { 
		// Works on clones so the caller's calendars are not moved by the year loop.
		Calendar dayOne = (Calendar) day1.clone(), dayTwo = (Calendar) day2.clone();

		int dayOneOriginalYearDays;

		if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
			// Counts calendar days only; time of day is ignored.
			return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR));
		} else { 
			// Puts the later year in dayOne, so the argument order does not matter.
			if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
				//swap them
				Calendar temp = dayOne;
				dayOne = dayTwo;
				dayTwo = temp;
			}

			dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR);
			int extraDays = 0;


			while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
				dayOne.add(Calendar.YEAR, -1);
				// getActualMaximum() important for leap years
				extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			// For example, if the later date is day 3 of its year and the earlier is day 364 of a
			// 365-day year, extraDays is 365 and the result is 365 - 364 + 3 = 4.
			return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalYearDays;
		}
	} 
	
	/**
	 * Creates a new manager on each tap and registers this view for its callbacks.
	 */
	private void startSynchronization() {
		SynchronizationManager syncManager = new SynchronizationManager((Activity) mContext);
		syncManager.setListener(this);
		syncManager.startSyncronizationEndingWithCurrentState(SynchronizationManager.CURRENT_STATE_3);
	}
	
	private void activateLite() {
		if (mListener != null) {
			mListener.onShouldActivateLite();
		}
	}
	
	/**
	 * Uses mSyncPeriodTextView unguarded, so it is only reached on the synced-header path and from
	 * sync callbacks.
	 */
	private void refreshMenu(long syncTime) {
		mSyncPeriodTextView.setText(getSyncPeriodString(syncTime));
		mRecordsCount = SynchronizationDatabase.getInstance().getRecords().size();
		// Called from initViews before any addMenuItems, so an adapter may not exist yet.
		if (mMenuListView.getAdapter() == null) {
			mMenuListView.setAdapter(new MenuItemsAdapter());
		}
		((MenuItemsAdapter) mMenuListView.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onSyncronizationDidFinish(SynchronizationManager syncManager, int endingState, long syncTime) {
		refreshMenu(syncTime);
	}

	@Override
	public void onSynchronizationDidFail(SynchronizationManager syncManager, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable; the single button just closes the dialog, because its listener is null.
		builder.setCancelable(false).setNegativeButton(getResources().getString(R.string.button_continue), null).setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onDidUpdateRecords(SynchronizationManager syncManager) {}
	
	/**
	 * Reads mItems and mRecordsCount live, so changes to either show up only after
	 * notifyDataSetChanged.
	 */
	private class MenuItemsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and wires a holder only for new rows; recycled rows reuse the holder stored
			// in the tag.
			if (convertView == null) {
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_main_menu_item, parent, false);
				MenuViewsHolder holder = new MenuViewsHolder();
				holder.iconTextView = (TextView) convertView.findViewById(R.id.icon_text_view);
				holder.iconTextView.setTypeface(MingliLibUtils.getMingliIconsFont(mContext));
				holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
				holder.recordsCountTextView = (TextView) convertView.findViewById(R.id.records_count_text_view);
				convertView.setTag(holder);
			}
			MenuViewsHolder holder = (MenuViewsHolder) convertView.getTag();
			// The item formats its own icon index as a single char for the icon font.
			holder.iconTextView.setText(mItems.get(position).getIcon(mItems.get(position).getIconIndex()));
			holder.titleTextView.setText(mItems.get(position).getTitle());
			// Other rows are set to empty so a recycled row never keeps row 0's count.
			holder.recordsCountTextView.setText(position == 0 ? String.valueOf(mRecordsCount) : "");

			return convertView;
		}
		
	}
	
	private static class MenuViewsHolder {
		public TextView iconTextView;
		public TextView titleTextView;
		public TextView recordsCountTextView;
	}
	
	/**
	 * onHide fires after the fade-out finishes, and onShouldActivateLite fires from the not-synced
	 * header's button.
	 */
	public interface MainMenuListener {
		public void onMenuItemClick(int position);
		public void onHide();
		public void onShouldActivateLite();
	}

}
