/*
 * Shows the download service's song list with per-row progress, state-dependent action buttons and
 * a delete mode in which rows can be ticked and removed. updateContent fetches the list from the
 * service into mDownloadSongs, the adapter draws from that field, and mSelectMap maps row
 * positions to tick state. toggleDeleteMode switches the mode, tells the service, rebuilds the
 * selection and shows or hides the delete controls; the confirm button deletes the ticked rows
 * first. Messages on mHandler either reload the list or just redraw it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.Layout;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.net.AsyncItemLoad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloaderView extends UIModule {

	public static final String MODULE_NAME = "downloader_view";
	public static final String TAG = "DownloaderView";

	private View mContainerView;
	private ListView mListView;
	private CheckBox mCBselectAll;
	private Button mBtnCancel;
	private Button mBtnEnterAll;
	private LayoutInflater mLayoutInflater;

	private List<PlayItem> mDownloadSongs = null;

	private CustomAdapter mCustomAdapter;
	/**
	 * Static, so every instance shares it. Keys are list positions, filled with false for each row
	 * whenever content is reloaded in delete mode.
	 */
	private static HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
	private volatile boolean mInDeleteMode = false;

	private DownloadMgrService mDownloadMgrService = null;

	private void updateItem(int position) {
		if (position - mListView.getFirstVisiblePosition() >= 0) {
			View view = mListView.getChildAt(position
					- mListView.getFirstVisiblePosition());
			if (view != null) {
				mListView.getAdapter().getView(
						position - mListView.getFirstVisiblePosition(), view,
						mListView);
			}
		}
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	/**
	 * initViews must run first because it creates the adapter that updateContent notifies. The
	 * list gets the adapter only after content and listeners are ready.
	 */
	public DownloaderView(AppcloudActivity appcloudActivity,
			DownloadMgrService downloadMgrService) {
		super(appcloudActivity);
		mDownloadMgrService = downloadMgrService;
		mLayoutInflater = LayoutInflater.from(appcloudActivity);
		initViews();

		updateContent();

		registerBtnListeners();
		mListView.setAdapter(mCustomAdapter);
	}

	private void updateContent() {
		mDownloadSongs = mDownloadMgrService.getDownloadSongItems();

		// 删除模式下重置所有选中状态
		if (mInDeleteMode) {
			mCBselectAll.setChecked(false);
			mSelectMap.clear();
			for (int i = 0; i < mDownloadSongs.size(); i++) {
				mSelectMap.put(i, false);
			}
		}
		mCustomAdapter.notifyDataSetChanged();
	}

	private void initViews() {
		mContainerView = mLayoutInflater.inflate(R.layout.downloader_layout,
				null);
		mListView = (ListView) mContainerView.findViewById(R.id.listview);
		mCBselectAll = (CheckBox) mContainerView
				.findViewById(R.id.cb_select_all);
		mBtnEnterAll = (Button) mContainerView.findViewById(R.id.btn_enter);
		mBtnCancel = (Button) mContainerView.findViewById(R.id.btn_cancel);

		mCustomAdapter = new CustomAdapter();
	}

	public void onDeleteBtnClick() {
		toggleDeleteMode();
	}

	private void doDeleteItems() {
		Iterator<Map.Entry<Integer, Boolean>> iterator = mSelectMap.entrySet()
				.iterator();
		int deleteCount = 0;
		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> item = iterator.next();
			// Rows are removed one by one, so each lookup is shifted down by the count already
			// deleted: with positions 1 and 3 ticked, the second lookup uses index 2.
			if (item.getValue()) {
				try {
					PlayItem itemDelete = mDownloadMgrService
							.getDownloadSongItems().get(
									item.getKey() - deleteCount);
					mDownloadMgrService.delete(itemDelete);
					// Only a non-null item counts as deleted. Any exception from the lookup or
					// delete is swallowed, and that row is skipped without counting.
					if (itemDelete != null) {
						deleteCount++;
					}
				} catch (IndexOutOfBoundsException e) {
				} catch (UnsupportedOperationException e) {
				} catch (Exception e) {
				}
			}
		}
	}

	private void toggleDeleteMode() {
		mInDeleteMode = !mInDeleteMode;
		// 通知下载服务当前是否处于删除模式
		mDownloadMgrService.setInDeleteMode(mInDeleteMode);

		updateContent();

		// The cancel, confirm and select-all controls are visible only in delete mode.
		if (mInDeleteMode) {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnEnterAll.setVisibility(View.VISIBLE);
			mCBselectAll.setVisibility(View.VISIBLE);
		} else {
			mBtnCancel.setVisibility(View.GONE);
			mBtnEnterAll.setVisibility(View.GONE);
			mCBselectAll.setVisibility(View.GONE);
		}
	}

	private void registerBtnListeners() {
		mCBselectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Select-all changes only entries already in mSelectMap, which exist for rows
				// present when delete mode was entered or content was last reloaded.
				if (mCBselectAll.isChecked()) {
					Iterator iterator = mSelectMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer, Boolean> item = (Map.Entry<Integer, Boolean>) iterator
								.next();
						item.setValue(true);
						mCustomAdapter.notifyDataSetChanged();
					}

				} else {
					Iterator iterator = mSelectMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer, Boolean> item = (Map.Entry<Integer, Boolean>) iterator
								.next();
						item.setValue(false);
						mCustomAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		mBtnEnterAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Deletes the ticked rows when in delete mode, then toggles, which leaves delete
				// mode and reloads the list.
				if (mInDeleteMode) {
					doDeleteItems();
				}
				toggleDeleteMode();
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleDeleteMode();
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A reload refetches the list and, in delete mode, clears every tick; an update only
			// redraws and is skipped in delete mode.
			case DownloadMgrService.MSG_RELOAD:
				updateContent();
				break;
			case DownloadMgrService.MSG_UPDATE:
				if (!mInDeleteMode) {
					mCustomAdapter.notifyDataSetChanged();
				}
				break;

			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	public void showView() {
		// The empty-list background is chosen only here, when the view is shown, and is not
		// cleared if songs arrive later.
		if (mDownloadSongs.size() == 0) {
			mContainerView.setBackgroundResource(R.drawable.no_content);
		}
		mActivity.mLayout
				.addChild(Layout.LAYOUT_MIDDLE, -1, mContainerView);
	}

	public void removeView() {
		mHandler.removeMessages(DownloadMgrService.MSG_RELOAD);
		mHandler.removeMessages(DownloadMgrService.MSG_UPDATE);
		// After removal the handler is gone, so getHandler returns null.
		mHandler = null;
		mActivity.mLayout.removeChild(Layout.LAYOUT_MIDDLE,
				mContainerView);
	}

	public class CustomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (mDownloadSongs == null) {
				return 0;
			}
			return mDownloadSongs.size();
		}

		@Override
		public Object getItem(int position) {
			if (mDownloadSongs == null) {
				return null;
			}
			return mDownloadSongs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			View view = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.download_mgr_item, null);
				viewHolder.textView = (TextView) view
						.findViewById(R.id.download_item_tv);
				viewHolder.checkBox = (CheckBox) view
						.findViewById(R.id.download_item_cb);
				viewHolder.progressBar = (ProgressBar) view
						.findViewById(R.id.download_progressBar1);
				viewHolder.button = (Button) view
						.findViewById(R.id.download_btn_control);
				viewHolder.layout_checkbox = (LinearLayout) view
						.findViewById(R.id.download_layout_checkbox);
				viewHolder.textName = (TextView) view
						.findViewById(R.id.download_item_name);

				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			final PlayItem item = mDownloadSongs.get(position);

			String percent = "0%";
			if (item.getTotal() != 0) {
				// The percentage is done times 100 over total; a zero total keeps 0% rather than
				// dividing by zero.
				percent = item.getDone() * 100 / item.getTotal() + "%";
			}
			viewHolder.textView.setText(percent);
			viewHolder.progressBar.setMax((int) item.getTotal());
			viewHolder.progressBar.setProgress((int) item.getDone());
			int downloadState = item.getDownloadState();

			// The button label follows the download state, and a failed download also gets a
			// failure note after its percentage.
			switch (downloadState) {
			case DownloadMgrService.STATE_DONE:
				viewHolder.button.setText(R.string.download_play);
				break;
			case DownloadMgrService.STATE_PAUSED:
				viewHolder.button.setText(R.string.download_go_on);
				break;
			case DownloadMgrService.STATE_DOWNLOADING:
				viewHolder.button.setText(R.string.download_cancel);
				break;
			case DownloadMgrService.STATE_FAILED:
				viewHolder.textView.setText(percent + "(下载失败)");
				viewHolder.button.setText(R.string.download_go_on);
				break;
			}
			viewHolder.textName.setText(item.getNAME() + "-" + item.getSINGER());

			if (mInDeleteMode) {
				boolean bcblock = false;
				try {
					// A position without an entry unboxes null and throws; the catch leaves the
					// box unticked.
					bcblock = mSelectMap.get(position);
				} catch (Exception e) {
				}
				// The listener still on a recycled row holds its earlier position.
				viewHolder.checkBox.setOnCheckedChangeListener(null);
				viewHolder.checkBox.setChecked(bcblock);
			}
			viewHolder.layout_checkbox
					.setVisibility(mInDeleteMode ? View.VISIBLE : View.GONE);

			// Listeners are reinstalled on every bind, so a recycled row acts for its new position
			// and item.
			registerItemListeners(position, viewHolder, item, downloadState);
			return view;
		}

		private void registerItemListeners(final int position,
				final ViewHolder viewHolder, final PlayItem item,
				final int downloadState) {
			// Tapping the area toggles the box; its change listener and this handler both store
			// the same new value.
			viewHolder.layout_checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					viewHolder.checkBox.toggle();
					mSelectMap.put(position, viewHolder.checkBox.isChecked());
				}
			});
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							mSelectMap.put(position, isChecked);
						}
					});
			viewHolder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// downloadState is the state when the row was bound, so a click acts on that
					// state until the row is redrawn.
					switch (downloadState) {
					// A finished item runs its link command if it has one, then is added to the
					// play list, and playback starts at position 0.
					case DownloadMgrService.STATE_DONE:
						String href = item.getHref();
						String target = item.getTARGET();
						if (href != null) {
							mActivity.mSchemaProcesser.dealWithCommand(
									href, target);
						}
						PlayListManager.getInstance().addPlayItem(item, true);
						mActivity.mInterfaceList.audio_API.playPos(0);
						break;

					// Paused and failed downloads are restarted through the download interface.
					case DownloadMgrService.STATE_PAUSED: {
						mActivity.mInterfaceList.download_API.download(item,
								false);
					}
						break;

					// Cancels only when the service reports a running task for the item.
					case DownloadMgrService.STATE_DOWNLOADING:
						AsyncItemLoad task = mDownloadMgrService
								.isItemDownloading(item);
						if (task != null) {
							mDownloadMgrService.cancelTask(task);
						}
						break;
					case DownloadMgrService.STATE_FAILED:
						mActivity.mInterfaceList.download_API.download(item,
								false);
					}
				}
			});
		}
	}

	/**
	 * Keeps a row's subviews in the row's tag so that recycled rows skip the lookups.
	 */
	class ViewHolder {
		CheckBox checkBox;
		TextView textView;
		TextView textName;
		ProgressBar progressBar;
		Button button;
		LinearLayout layout_checkbox;
	}
}
