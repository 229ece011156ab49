/*
 * Shows the stored records in a list under a fixed header and lets the user open, view, delete,
 * search and synchronize them. Both record lists are loaded from the shared database when the
 * activity is constructed, and the adapter always reads mFilteredRecords. The search filter builds
 * that list from mRecords. Calendar-event deletions, synchronization results and filter results
 * replace these lists, then refresh the adapter through the header-wrapping adapter. A record
 * chosen with "open" is returned to the starting activity as the result.
 */
package mingli.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import java.util.ArrayList;

import velsatro.utils.MingliLibUtils;

import mingli.database.SynchronizationDatabase;
import mingli.library.R;
import mingli.sync.calendar.CalendarEventsManager;
import mingli.sync.manager.SynchronizationManager;
import mingli.sync.preferences.MingliLibPreferences;
import mingli.sync.record.PillarInfo;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;
import mingli.ui.ActivationDialog;
import mingli.ui.ActivationDialog.ActivationDialogListener;
import mingli.ui.SwipeRefreshListView;

public class RecordsListActivity extends Activity implements
		CalendarEventsManager.CalendarEventsManagerListener,
		SynchronizationManager.SynchronizationManagerListener {
	
	/**
	 * Request code passed to startActivityForResult, so the caller can recognize the result sent
	 * back by finish(Record).
	 */
	public static final int ACTIVITY_ID = 1;
	
	private static final String EXTRA_BUTTONS_STATE = "mingli.library.EXTRA_BUTTONS_STATE";
	public static final String EXTRA_RECORD = "mingli.library.EXTRA_RECORD";
	
	/**
	 * Bit flags from the starting intent (0 when absent), passed on unchanged to RecordActivity
	 * for viewed or edited records.
	 */
	private int mButtonsState;
	
	private View mHeaderView;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	private SwipeRefreshListView mRecordsListView;
	private View mEmptyView;
	private PopupMenu mPopupMenu;
	private OnPopupMenuItemClickListener mOnMenuItemClickListener;
	private ProgressDialog mProgressDialog;
	
	private final SynchronizationDatabase mDatabase = SynchronizationDatabase.getInstance();
	/**
	 * All records as last loaded; the search filter always scans this list, never the filtered
	 * one.
	 */
	private ArrayList<Record> mRecords;
	/**
	 * The list the adapter shows; it is a filter result, or a fresh load from the database after a
	 * delete or sync.
	 */
	private ArrayList<Record> mFilteredRecords;

	/**
	 * The timeZoneName argument is not put into the intent; only the buttons state travels to the
	 * new activity.
	 */
	public static void actionStart(Activity activity, int buttonsState, String timeZoneName) {
		Intent intent = new Intent(activity, RecordsListActivity.class);
		intent.putExtra(EXTRA_BUTTONS_STATE, buttonsState);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}
	
	/**
	 * Runs before onCreate, so both lists hold separate list objects built from the database
	 * contents at construction time.
	 */
	public RecordsListActivity() {
		mRecords = new ArrayList<Record>(mDatabase.getRecords());
		mFilteredRecords = new ArrayList<Record>(mDatabase.getRecords());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_records_list);
		
		mButtonsState = getIntent().getIntExtra(EXTRA_BUTTONS_STATE, 0);
		
		initViews();
	}
	
	private void initViews() {
		mRecordsListView = (SwipeRefreshListView) findViewById(R.id.activity_records_list_list_view);
		mHeaderView = getLayoutInflater().inflate(R.layout.view_records_list_header, mRecordsListView, false);
		// The header is added before setAdapter, so ListView wraps the adapter in a
		// HeaderViewListAdapter; notifyDataSetChanged() below relies on that wrapping.
		mRecordsListView.addHeaderView(mHeaderView, null, false);
		
		final RecordsListAdapter adapter = new RecordsListAdapter();
		mRecordsListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mRecordsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The id is used instead of pos because pos counts the header row, while the
				// wrapping adapter asks getItemId for the header-free index. For example, the
				// first record has pos 1 and id 0.
				RecordActivity.actionStart(RecordsListActivity.this, mFilteredRecords.get((int) id),
						Record.RecordAction.EDIT, mButtonsState);
			}
			
		});
		mRecordsListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// Passes the header-free index, which the popup listener then uses to index
				// mFilteredRecords.
				showPopupMenu(view, (int) id);
				return true;
			}
			
		});
		mEmptyView = findViewById(R.id.activity_records_list_empty_text_view);
		mRecordsListView.setEmptyView(mEmptyView);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_records_swiperefresh);
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// An unactivated app must pass the activation dialog first; synchronization starts
				// only from its success callback, so a cancelled dialog starts none.
				if (!MingliLibPreferences.getInstance().isAppActivated()) {
					ActivationDialog dialog = new ActivationDialog(RecordsListActivity.this);
					dialog.setActivationDialogListener(new ActivationDialogListener() {
						
						@Override
						public void onActivationSuccess() {
							startSynchronization();
						}
						
					});
					dialog.show();
				} else {
					startSynchronization();
				}
			}
			
		});
		
		final EditText searchEditText = (EditText) findViewById(R.id.activity_records_search_edit_text);
		searchEditText.setVisibility(View.GONE);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Each keystroke re-runs the filter with the full current text, not just the
				// change.
				adapter.getFilter().filter(sequence.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		
		ImageView searchIconImageView = (ImageView) findViewById(R.id.activity_records_search_image_view);
		searchIconImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (searchEditText.getVisibility() == View.GONE) {
					searchEditText.setVisibility(View.VISIBLE);
					// While searching, the empty view is detached if any records exist, so a query
					// with no matches shows a blank list instead of the empty-list message.
					if (mRecords.size() > 0) {
						mRecordsListView.setEmptyView(null);
					}
					
					Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeAnimation.setDuration(100);
					fadeAnimation.setInterpolator(new DecelerateInterpolator());  
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Pull-to-refresh and the header are turned off only after the 100 ms
							// fade-in finishes, and then the keyboard is shown for the search
							// field.
							mSwipeRefreshLayout.setEnabled(false);
							mHeaderView.setVisibility(View.GONE);
							searchEditText.requestFocus();
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
						}
						
					});
					
					searchEditText.startAnimation(fadeAnimation);
					
				} else {
					Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
					fadeAnimation.setDuration(100);
					fadeAnimation.setInterpolator(new DecelerateInterpolator());  
					
					searchEditText.startAnimation(fadeAnimation);
					
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mSwipeRefreshLayout.setEnabled(true);
							mHeaderView.setVisibility(View.VISIBLE);
							// Clearing the text fires onTextChanged with an empty string; the
							// empty string matches every name, so the full list comes back before
							// the field is hidden.
							searchEditText.setText("");
							searchEditText.setVisibility(View.GONE);
							mRecordsListView.setEmptyView(mEmptyView);
						}
						
					});
					
					// The keyboard is dismissed at once through whichever view has focus, while
					// the fade-out is still running.
					View view = getCurrentFocus();
					if (view != null) {
					    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			}
		});
	}
	
	/**
	 * Unwraps the HeaderViewListAdapter to reach RecordsListAdapter, so that its override, which
	 * checks reminders, runs before the list redraws.
	 */
	private void notifyDataSetChanged() {
		((RecordsListAdapter)((HeaderViewListAdapter)mRecordsListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Returns the chosen record to the caller with RESULT_OK; Record must be storable as an Intent
	 * extra.
	 */
	private void finish(Record record) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RECORD, record);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void showPopupMenu(View v, int pos) {
		// The popup menu and its listener are built once and reused; "delete all" is hidden, so
		// that branch of the listener cannot be reached from this menu.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(this, v);
			mPopupMenu.inflate(R.menu.records_list_popup_menu);
			mPopupMenu.getMenu().findItem(R.id.popup_menu_delete_all_item).setVisible(false);
			mOnMenuItemClickListener = new OnPopupMenuItemClickListener();
			mPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
		}
		// The position must be set before show() because one listener instance serves every
		// long-pressed row.
		mOnMenuItemClickListener.setPosition(pos);
		mPopupMenu.show();
	}
	
	private void startSynchronization() {
		SynchronizationManager syncManager = new SynchronizationManager(this);
		syncManager.setListener(this);
		// The spinner from the swipe layout is the only progress indicator here; it is stopped in
		// the finish and fail callbacks.
		syncManager.setShowProgressDialog(false);
		syncManager.startSyncronizationEndingWithCurrentState(SynchronizationManager.CURRENT_STATE_3);
	}
	
	private void showProgressDialog() {
		// A new non-cancellable spinner dialog is made each time, and mProgressDialog keeps only
		// the newest one for hideProgressDialog.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.processing));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onEventDidAdd(String eventID) {}

	@Override
	public void onEventDidUpdate() {}

	@Override
	public void onEventDidDelete(Record record, boolean isSuccessful, boolean isPartOfBatch) {
		// Batch deletions are skipped here; the whole batch is handled once in onEventsDidDelete.
		if (!isPartOfBatch) {
			hideProgressDialog();
			
			// The record is marked deleted whatever isSuccessful says. Both lists are then
			// reloaded from the database, so any active search filter is dropped.
			mDatabase.markRecordAsDeleted(record);
			mRecords = new ArrayList<Record>(mDatabase.getRecords());
			mFilteredRecords = new ArrayList<Record>(mDatabase.getRecords());
			
			// The adapter refresh is posted to the main looper so that it runs on the UI thread,
			// whichever thread delivers this callback.
			Handler mainHandler = new Handler(getMainLooper());
			Runnable myRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	notifyDataSetChanged();
			    } 
			};
			mainHandler.post(myRunnable);			
		}
	}

	@Override
	public void onEventsDidDelete() {
		hideProgressDialog();
		// Empties the database and both lists, then refreshes on the main thread the same way as a
		// single delete.
		mDatabase.deleteAllRecords();
		mRecords.clear();
		mFilteredRecords.clear();
		Handler mainHandler = new Handler(getMainLooper());
		Runnable myRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	notifyDataSetChanged();
	    	} 
		};
		mainHandler.post(myRunnable);
	}

	@Override
	public void onDidUpdateRecords(SynchronizationManager synchronizer) {}

	@Override
	public void onEventOperationDidFail(String errorMessage) {}

	@Override
	public void onSyncronizationDidFinish(SynchronizationManager synchronizer,
			int endState, long lastSynchronizationTime) {
		mSwipeRefreshLayout.setRefreshing(false);
		// Both fields are assigned the lists returned by getRecords directly, with no copy made
		// here, replacing any filtered view.
		mRecords = mDatabase.getRecords();
		mFilteredRecords = mDatabase.getRecords();
		notifyDataSetChanged();
	}

	@Override
	public void onSynchronizationDidFail(SynchronizationManager synchronizer,
			String errorMessage) {
		mSwipeRefreshLayout.setRefreshing(false);
		// Stops the spinner and reports the error message in a dialog; the record lists are left
		// unchanged.
		SynchronizationManager.showErrorDialog(this, errorMessage);
	}
	
	/**
	 * Handles the row popup menu, using the stored position as an index into the current
	 * mFilteredRecords.
	 */
	private class OnPopupMenuItemClickListener implements OnMenuItemClickListener {
		
		private int mPosition;
		
		public void setPosition(int pos) {
			mPosition = pos;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			if (itemId == R.id.popup_menu_open_item) {
				finish(mFilteredRecords.get(mPosition));
			} else if (itemId == R.id.popup_menu_view_item) {
				RecordActivity.actionStart(RecordsListActivity.this, mFilteredRecords.get(mPosition),
						Record.RecordAction.EDIT, mButtonsState);
			} else if (itemId == R.id.popup_menu_delete_item) {
				deleteRecord(mFilteredRecords.get(mPosition));
			} else if (itemId == R.id.popup_menu_delete_all_item) {
				showProgressDialog();
				CalendarEventsManager mngr = new CalendarEventsManager(RecordsListActivity.this);
				mngr.setCalendarEventsManagerListener(RecordsListActivity.this);
				// Deletes every loaded record, not only the filtered ones; the result arrives in
				// onEventsDidDelete, which hides the spinner.
				mngr.deleteEventsAsync(mRecords);
			}
			return true;
		}

		private void deleteRecord(final Record record) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RecordsListActivity.this);
			// The user must tap yes or no. Yes shows the spinner and starts an async delete whose
			// result comes back in onEventDidDelete; no just closes the dialog.
			builder.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.button_yes),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showProgressDialog();
						CalendarEventsManager mngr = new CalendarEventsManager(RecordsListActivity.this);
						mngr.setCalendarEventsManagerListener(RecordsListActivity.this);
						mngr.deleteEventAsync(record);
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_no), null)
				.setMessage(getResources().getString(R.string.note_remove_confirmation));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	private static class ViewsHolder {
		public TextView iconTextView;
		public TextView nameTextView;
		public TextView infoTextView;
		public LinearLayout infoLayout;
		
		/**
		 * Marks the first two pillars' hieroglyphs, placed side by side, in the record's name or
		 * info text. The record needs at least two pillars, or four when the hour flag is set. For
		 * the name view, spans go onto the record's own stored name object.
		 */
		public void formatText(TextView textView, Record record) {
			
			PillarInfo firstPillar = record.getPillarsInfo().get(0);
			PillarInfo secondPillar = record.getPillarsInfo().get(1);
			
			String hieroglyphs = String.format("%s%s", firstPillar.getHieroglyph(), secondPillar.getHieroglyph());
			SpannableString spanText;
			if (textView.equals(nameTextView)) {
				spanText = record.getName();
			} else {
				spanText = new SpannableString(record.getInfoString());
			}
			// If the pair is not found, the text is shown without marks. The match is bolded over
			// exactly two characters, so each hieroglyph is taken as one char.
			int pos = spanText.toString().indexOf(hieroglyphs);
			if (pos < 0) {
				textView.setText(spanText, TextView.BufferType.SPANNABLE);
				return;
			}
			spanText.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			if (textView.equals(nameTextView)) {
				// Only the name view is coloured, one character per pillar, using the pillar's
				// colour string parsed by Color.parseColor.
				spanText.setSpan(new ForegroundColorSpan(Color.parseColor(firstPillar.getColorString())),
						pos, pos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				spanText.setSpan(new ForegroundColorSpan(Color.parseColor(secondPillar.getColorString())),
						pos + 1, pos + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			
			// The hour pair exists only when the HOUR bit is set in the record's own buttons
			// state.
			if ((record.getButtonsState() & Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value()) {
				PillarInfo thirdPillar = record.getPillarsInfo().get(2);
				PillarInfo fourthPillar = record.getPillarsInfo().get(3);
				hieroglyphs = String.format("%s%s", thirdPillar.getHieroglyph(), fourthPillar.getHieroglyph());
				// lastIndexOf is used so that when the hour pair equals the first pair, the later
				// copy gets marked. For example, with text "AB…AB", indexOf gives the first AB and
				// lastIndexOf the second.
				pos = spanText.toString().lastIndexOf(hieroglyphs);
				if (pos < 0) {
					textView.setText(spanText, TextView.BufferType.SPANNABLE);
					return;
				}
				spanText.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				if (textView.equals(nameTextView)) {
					spanText.setSpan(new ForegroundColorSpan(Color.parseColor(thirdPillar.getColorString())),
							pos, pos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					spanText.setSpan(new ForegroundColorSpan(Color.parseColor(fourthPillar.getColorString())),
							pos + 1, pos + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			textView.setText(spanText, TextView.BufferType.SPANNABLE);
		}
		
	}
	
	/**
	 * Serves mFilteredRecords to the list, with a filter that searches by name and highlights the
	 * match.
	 */
	private class RecordsListAdapter extends BaseAdapter implements Filterable {

		private RecordsFilter mFilter;
		
		public RecordsListAdapter() {
			mFilter = new RecordsFilter();
		}
		
		@Override
		public int getCount() {
			return mFilteredRecords.size();
		}

		@Override
		public Object getItem(int pos) {
			return mFilteredRecords.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The position itself serves as the id, so ids are header-free indexes into
			// mFilteredRecords, as the click handlers expect.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.view_records_list_item, parent, false);
				
				ViewsHolder holder = new ViewsHolder();
				
				holder.iconTextView = (TextView) view.findViewById(R.id.records_list_item_icon_text_view);
				holder.iconTextView.setTypeface(MingliLibUtils.getMingliIconsFont(RecordsListActivity.this));
				// Glyph from the Mingli icons font
				holder.iconTextView.setText(String.format("%c", Const.CLOCK_ICON_SYMBOL_ID));
				holder.nameTextView = (TextView) view.findViewById(R.id.records_list_item_name_text_view);
				holder.infoTextView = (TextView) view.findViewById(R.id.records_list_item_info_text_view);
				holder.infoLayout = (LinearLayout) view.findViewById(R.id.records_list_item_info_layout);
				
				view.setTag(holder);
			}
			// Rows whose record has a calendar event id get a faint tint; the override of
			// notifyDataSetChanged clears ids that no longer have a reminder.
			view.setBackgroundColor(mFilteredRecords.get(pos).getEventId().length() > 0 ?
					Color.argb(0x26, 0x90, 0x80, 0x70) : Color.TRANSPARENT);
			ViewsHolder holder = (ViewsHolder) view.getTag();
			// INVISIBLE instead of GONE keeps the icon's space, so names stay aligned whether or
			// not the hour flag is set.
			holder.iconTextView.setVisibility(((mFilteredRecords.get(pos).getButtonsState()
					& Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value() ? View.VISIBLE : View.INVISIBLE));
			holder.formatText(holder.nameTextView, mFilteredRecords.get(pos));
			holder.formatText(holder.infoTextView, mFilteredRecords.get(pos));
			// The info line is hidden when it matches the name ignoring case, so the same text is
			// not shown twice.
			boolean hide = mFilteredRecords.get(pos).getName().toString().equalsIgnoreCase(
					mFilteredRecords.get(pos).getInfoString());
			holder.infoLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
			return view;
		}
		
		@Override
		public Filter getFilter() {
			return mFilter;
		}

		@Override
		public void notifyDataSetChanged() {
			// Before each redraw, every shown record is checked for a calendar reminder. When none
			// is found, its event id is set to "", which removes the row tint in getView.
			CalendarEventsManager mngr = new CalendarEventsManager(RecordsListActivity.this);
			for (Record rec : mFilteredRecords) {
				Integer reminderValue = mngr.fetchReminder(rec);
				if (reminderValue == null) {
					rec.setEventId("");
				}
			}
			super.notifyDataSetChanged();
		}
		
		/**
		 * performFiltering builds the result list off the UI thread, and publishResults then swaps
		 * it into mFilteredRecords on the UI thread.
		 */
		private class RecordsFilter extends Filter {
			
			/**
			 * One span instance is shared across all records, so removeSpan can find and remove
			 * the highlight from the previous query.
			 */
			private final BackgroundColorSpan mBackgroundColorSpan =
					new BackgroundColorSpan(getResources().getColor(R.color.records_list_search_selection));

			@Override
			protected FilterResults performFiltering(CharSequence sequence) {
				// Matching is a case-insensitive substring test. For example, query "An" on name
				// "Ivan" gives indexOf 2 and highlights characters 2 to 4. An empty query matches
				// at 0, so every record passes.
				String nameString = sequence.toString().toLowerCase();
				FilterResults results = new FilterResults();
				ArrayList<Record> list = new ArrayList<Record>();
				for (int i = 0; i < mRecords.size(); i++) {
					Record record = mRecords.get(i);
					int pos = record.getName().toString().toLowerCase().indexOf(nameString);
					// The old highlight is removed from every record, matched or not, before any
					// new one is applied.
					record.getName().removeSpan(mBackgroundColorSpan);
					if (pos != -1) {
						SpannableString spannableString = new SpannableString(record.getName());
						spannableString.setSpan(mBackgroundColorSpan, pos, nameString.length() + pos,
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						// The record's name is replaced with a copy that carries the highlight, so
						// this changes records shared with mRecords.
						record.setName(spannableString);
						list.add(record);
					}
				}
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence sequence, FilterResults results) {
				mFilteredRecords = (ArrayList<Record>) results.values;
				// Calls the adapter's own override, so the reminder check also runs on the
				// filtered records.
				RecordsListAdapter.this.notifyDataSetChanged();
			}
			
		}
		
	}

}
