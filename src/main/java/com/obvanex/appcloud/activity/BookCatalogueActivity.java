/*
 * Chapter list for an e-book. It reads the parsed book, the current chapter index, the first
 * charged chapter number and the purchase flag from the intent, and lists each chapter title with
 * the current one selected. Tapping a row, the back button or the back key all finish with
 * RESULT_OK, returning the book plus an index. That index is the tapped position, or the starting
 * index unchanged.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.ebook.BookOcfParser;

public class BookCatalogueActivity extends Activity {
	private ListView mListView;
	private ImageView mBtnBack;
	private BaseAdapter mAdapter;
	private LayoutInflater mLayoutInflater;	
	private BookOcfParser mBookOcfParser;
	/**
	 * Position of the row drawn as selected; it starts at the incoming index.
	 */
	private int mSelection = -1;
	private int mChargeNum = 0;
	private int mBuy = 0;
	private int mIndex = 0;
	/**
	 * book为book实例
	 * index为当前阅读的目录位置
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_book_catalogue);
		this.mBookOcfParser = (BookOcfParser) getIntent().getSerializableExtra("book");
		this.mIndex = getIntent().getIntExtra("index", 0);
		this.mChargeNum = getIntent().getIntExtra("chargesfirstnum", 0);
		this.mBuy = getIntent().getIntExtra("has_buy", 0);
		this.mBtnBack = (ImageView) findViewById(R.id.btn_back);
		
		mLayoutInflater = getLayoutInflater();
		mListView = (ListView) findViewById(R.id.lv_book_catalogue);
		mAdapter = new BookCatalogueAdapter();
		mListView.setAdapter(mAdapter);
		// Scrolls the list so the current chapter is in view.
		mListView.setSelection(mIndex);

		
		this.mSelection = this.mIndex;
		
		registerCallbacks();
	}
	
	private void setSelection(int index){
		this.mSelection = index;
		this.mAdapter.notifyDataSetChanged();
	}
	/**
	 * 给各种点击事件绑定监听事件
	 */
	public void registerCallbacks() {
		this.mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("book", BookCatalogueActivity.this.mBookOcfParser);
				intent.putExtra("index", BookCatalogueActivity.this.mIndex);
				BookCatalogueActivity.this.setResult(RESULT_OK, intent);
				BookCatalogueActivity.this.finish();
			}
		});
		
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {
				Intent intent = new Intent();
				// The tapped list position becomes the new chapter index; tapping the third row,
				// for example, returns 2.
				intent.putExtra("index", paramInt);
				intent.putExtra("book", BookCatalogueActivity.this.mBookOcfParser);
				BookCatalogueActivity.this.setResult(RESULT_OK, intent);
				BookCatalogueActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("book", this.mBookOcfParser);
			intent.putExtra("index", this.mIndex);
			// setResult is called before finish() so that the caller receives the book and index.
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public class BookCatalogueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With no book the list is empty, and getItem and getItemId return null and 0.
			return (mBookOcfParser == null ? 0 : mBookOcfParser.getChapterNum());
		}

		@Override
		public Object getItem(int paramInt) {
			return (mBookOcfParser == null ? null : mBookOcfParser.getAbsoluteChapterTitle(paramInt));
		}

		@Override
		public long getItemId(int paramInt) {
			// The id is the chapter's play order, which getView compares with mChargeNum.
			return (mBookOcfParser == null ? 0 : mBookOcfParser.getChapterPlayOrder(paramInt));
		}

		@Override
		public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
			View view = paramView;
			if (view == null) {
				// A recycled row is reused as is; only new rows are inflated.
				view = mLayoutInflater.inflate(R.layout.book_catalogue_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.tv_label);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_free);
			textView.setText((CharSequence) this.getItem(paramInt));
			//判断该章节是否是收费章节
			if(getItemId(paramInt) <= mChargeNum || mChargeNum == 0){
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
			// Only the row at mSelection is marked selected; every other reused row has the mark
			// cleared.
			if (paramInt == mSelection) {
				textView.setSelected(true);
			} else {
				textView.setSelected(false);
			}
			return view;
		}
	}
}
