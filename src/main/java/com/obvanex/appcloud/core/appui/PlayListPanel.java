/*
 * Builds the playlist panel that lists the user's play items and lets the user close it, clear it
 * or pick a track. getPlaylistView inflates the panel once and wires its buttons and list to the
 * shared play list manager and the audio API, and updateDisplay refreshes the same adapter later.
 * The adapter marks the row whose position equals the audio API's current id, treating that id as
 * a list position.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.clazz.UIModule;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.multimedia.PlayListManager;

import java.util.List;

public class PlayListPanel extends UIModule{

	public static final String TAG = "playlist";
	private LinearLayout mParentLayout;
	private PlayListAdapter mPlayListAdapter;
	private ListView mListView;

	public PlayListPanel(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getModuleName() {
		return TAG;
	}
	
	/**
	 * Does nothing until getPlaylistView has created the adapter. The selected position is set
	 * before the content because only setContent notifies the list, which then redraws with the
	 * new highlight.
	 */
	public void updateDisplay(){
		if(mPlayListAdapter != null ){
			mPlayListAdapter.setSelectedPos(mActivity.mInterfaceList.audio_API.getCurrentId());
			mPlayListAdapter.setContent(PlayListManager.getInstance().getUserPlayList());
		}
		
	}

	/**
	 * The inflated panel is cached, so later calls return the same view with its listeners already
	 * attached.
	 */
	public View getPlaylistView() {
		if (mParentLayout != null) {
			return mParentLayout;
		}
		
		mParentLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.layout_playlist, null);

		Button button = (Button) mParentLayout.findViewById(R.id.btn_close);
		button.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	mActivity.mInterfaceList.playerPageAPI.showOrHidePlaylist();
			    }
			});
		Button btn_clear = (Button) mParentLayout.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// The list is read back from the manager after clearing so the adapter shows
			    	// its current contents.
			    	PlayListManager.getInstance().removeAllItems(true);
			    	mPlayListAdapter.setContent(PlayListManager.getInstance().getUserPlayList());
			    }
			});

		mListView = (ListView) mParentLayout.findViewById(R.id.listview);

		mPlayListAdapter = new PlayListAdapter();
		mPlayListAdapter.setContent(PlayListManager.getInstance().getUserPlayList());
		mPlayListAdapter.setSelectedPos(mActivity.mInterfaceList.audio_API.getCurrentId());
		mListView.setAdapter(mPlayListAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// The clicked row position is passed straight to the audio API as the item
						// to play.
						mActivity.mInterfaceList.audio_API.playPos(position);
					}
				});
		
		// Scrolls the list to the row of the current track.
		mListView.setSelection(mActivity.mInterfaceList.audio_API.getCurrentId());
		
		return mParentLayout;
	}

	public class PlayListAdapter extends BaseAdapter {
		private List<PlayItem> mContent;
		/**
		 * Row position to highlight; it is set without a refresh, so it takes effect on the next
		 * redraw.
		 */
		private int selectedPos = 0;

		public void setContent(List<PlayItem> content) {
			mContent = content;
			notifyDataSetChanged();
		}

		public void setSelectedPos(int position) {
			selectedPos = position;
		}

		@Override
		public int getCount() {
			// A null list shows as empty.
			return mContent == null ? 0 : mContent.size();
		}

		@Override
		public Object getItem(int position) {
			return mContent != null ? mContent.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position, not the id.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/** ViewHolder 来保存每一条的控件 */
			ViewHolder viewHolder;
			// Rows are recycled: the holder caches child views on first inflation, and each field
			// is set on every call so stale values from a reused row do not remain.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.playlist_item, null);
				viewHolder = new ViewHolder();
				/** 得到各个控件的对象 */
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.imgview_state);
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.singer = (TextView) convertView
						.findViewById(R.id.tv_singer);
				viewHolder.index = (TextView)convertView.findViewById(R.id.tv_index);
				viewHolder.textView_downloadstate = (TextView)convertView.findViewById(R.id.tv_download_state);
				
				// 设置控件集到convertView
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			PlayItem playitem = mContent.get(position);

				// The playing row hides its number, marks its title selected and shows the state
				// image; other rows show a 1-based number, so position 0 shows 1.
				viewHolder.index.setVisibility(selectedPos == position ? View.GONE : View.VISIBLE);

				viewHolder.textView.setText(playitem.getNAME());
				viewHolder.singer.setText(playitem.getSINGER());
				viewHolder.index.setText("" + (position+1));

				// The downloaded label is cleared for incomplete items because a recycled row may
				// still carry it.
				if(playitem.isComplete(mActivity)){
					viewHolder.textView_downloadstate.setText(R.string.already_loaded_playlist);
				}else {
					viewHolder.textView_downloadstate.setText("");
				}
				if (position == selectedPos) {
					viewHolder.textView.setSelected(true);
					viewHolder.imageView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.imageView.setVisibility(View.GONE);
					viewHolder.textView.setSelected(false);
				}

			Log.i(TAG, "select pos：" + selectedPos);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView textView;
			TextView singer;
			TextView index;
			TextView textView_downloadstate;
		}

	}

}
