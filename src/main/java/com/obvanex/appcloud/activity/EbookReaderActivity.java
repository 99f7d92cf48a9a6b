/*
 * Shows a downloaded e-book one page at a time, with page-curl turning, a pop-up menu for reading
 * settings, a chapter catalogue and an optional end page. onCreate builds the page bitmaps and the
 * BookPageFactory, then starts a background download whose result comes back through mHandler and
 * opens the book into the factory. Touches on the PageWidget go to the factory to prepare the
 * current and next page bitmaps, and to a GestureDetector that opens the menu on a centre tap and
 * slides the end page in or out on a fling. A chapter whose play order is past the free chapter
 * count ends the activity with the callback string as its result, unless the book is bought.
 * Reading position is saved per book and display settings globally, both in SharedPreferences, in
 * onPause.
 */
package com.obvanex.appcloud.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.dialog.TipDialog;
import com.obvanex.appcloud.ebook.BookOcfParser;
import com.obvanex.appcloud.ebook.BookPageFactory;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.ebook.PageWidget;
import com.obvanex.appcloud.net.HttpGetBook;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/** 电子书阅读界面
 */
public class EbookReaderActivity extends BaseActivity implements 
		GestureDetector.OnGestureListener {
    /**
     * Name of the SharedPreferences file shared by all books, holding day/night mode, line-spacing
     * level and text size.
     */
    private static String SETTING = "read_book_setting";
    private Context mContext=this;
    private Thread mLoadThread = null;
    /**
     * mBookName is the MD5 of this URL, which serves both as the downloaded file name and as the
     * name of the per-book preferences file.
     */
    private String mBookUrl = "";
    private String mBookTitle ="";
    private Handler mHandler = null;
    private int mWidth = 0, mHeight = 0;
    private String mBookName =  "";
    private PageWidget mPageWidget;
    private RelativeLayout mPageNext;
    private Bitmap mCurPageBitmap, mNextPageBitmap;
    private Canvas mCurPageCanvas, mNextPageCanvas;
    private BookPageFactory mPagefactory;
    private ProgressDialog mWaitDialog = null;
    private String mPathEbook = "";
    private PageEndAttibute mDownLoadBtnAttri = null;
    private PageEndAttibute mBookLinkBtnAttri = null;
    GestureDetector mGestureDetector;
    BookOcfParser mBookOcfParser = null;
    private HttpGetBook mDownloader;
    /**
     * mBuy is 0 when the book is not bought; mChargeNum is how many chapters by play order can be
     * read without buying, where 0 means none.
     */
    private int mBuy = 0;
    private int mChargeNum = 0;
    private String mCallback = "";
	private int mPlayOrder = 0;
	/**
	 * Set when an ACTION_DOWN falls in the middle third of the screen, so the move events that
	 * follow go to the gesture detector and do not turn the page.
	 */
	private boolean mFirstDownIsCenter = false;
	/**
	 * 1 enables the end page that slides in after a fling on the last page; other values turn it
	 * off.
	 */
	private int mShowEndPage;
	private PopupWindow mPopWindow = null;
	private View mRootView;
	private View mBookContextMenu = null;
	private View mBookSettings = null;
	private View mViewEmpty = null;
	ImageView mIvCatalogue;
	ImageView mIvSettings;
	ImageView mIvMode;
	ImageView mBtnBack;
	ImageView mBtnIncreaseTextSize;
	ImageView mBtnDecreaseTextSize;
	RadioGroup mRadioGroupLineSpace;
	TextView mTextViewTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: initScreen fills mWidth and mHeight before the bitmaps are sized.
        // initBookSettings creates mPagefactory, which registerMenuListeners and initPageNext
        // read. initHandler must run before the thread starts, because the thread passes mHandler
        // to the downloader.
        super.onCreate(savedInstanceState);
        initScreen();
        setContentView(R.layout.read);
        mRootView= findViewById(R.id.container);
        mGestureDetector = new GestureDetector(this);
        mPageWidget = (PageWidget)findViewById(R.id.read_view);
        mPageNext = (RelativeLayout)findViewById(R.id.read_next);
        mPageWidget.setScreen(mWidth,mHeight);
        mBookUrl = this.getIntent().getStringExtra("bookUrl");
        mBookName = GlobalConst.Md5(mBookUrl);
        mBookTitle = this.getIntent().getStringExtra("bookTitle");
        // Both end-page button attributes are read without a null check; initEndPage uses them
        // when the end page is shown.
        mDownLoadBtnAttri=(PageEndAttibute)getIntent().getExtras().get("client_download_button");
        mBookLinkBtnAttri=(PageEndAttibute)getIntent().getExtras().get("book_link_button");
    	mShowEndPage = this.getIntent().getIntExtra("show_footer_page", 0); 
        mBuy = this.getIntent().getIntExtra("has_buy", 0);    
        mChargeNum = this.getIntent().getIntExtra("chargesfirstnum", 0);  
    	mCallback = this.getIntent().getStringExtra("callback");
        
        initBookSettings();
        registerMenuListeners();
        ShowWaitDialog();
        initPageNext();
        addViewSizeChangedListener();
        
        initHandler();
        mLoadThread = new Thread(new DownloadBookThread());
        mLoadThread.start();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addViewSizeChangedListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPageWidget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Reacts only when the display size changed, such as on rotation. It then
					// rebuilds both page bitmaps and canvases at the new size, stores them under
					// the same cache keys, gives the new size to the factory and the widget, and
					// redraws the page so the layout matches the new screen.
					if (mWidth != dm.widthPixels || mHeight != dm.heightPixels) {
						mWidth = dm.widthPixels;
						mHeight = dm.heightPixels;
						mPagefactory.setBgBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.bg));
				        mCurPageBitmap = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.RGB_565);
				        ImageCache.getInstance(mContext).putBitmap(("book_bitmap_cur"), mCurPageBitmap);
				        mNextPageBitmap = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.RGB_565);
				        ImageCache.getInstance(mContext).putBitmap(("book_bitmap_next"), mNextPageBitmap);
				        mCurPageCanvas = new Canvas(mCurPageBitmap);
				        mNextPageCanvas = new Canvas(mNextPageBitmap);
				        mPagefactory.setScreenSize(mWidth,mHeight);
				        mPageWidget.setScreen(mWidth, mHeight);
						mPagefactory.setEndToBegin();
						try {
							mPagefactory.nextPage();
							mPagefactory.onDraw(mNextPageCanvas);
							syncDisplay();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	private void registerMenuListeners() {
		mBookContextMenu = getLayoutInflater().inflate(R.layout.layout_book_context_menu, null);
		// The popup fills the parent and is focusable. The empty BitmapDrawable background is set
		// so that touches outside the popup are handled and can dismiss it.
		mPopWindow = new PopupWindow(mBookContextMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setTouchable(true);
		mPopWindow.setOutsideTouchable(true);
		mBookSettings = mBookContextMenu.findViewById(R.id.layout_settings);
		mViewEmpty = mBookContextMenu.findViewById(R.id.view_empty) ;
		mIvCatalogue = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_catalogue);
		mIvSettings = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_setting);
		mIvMode = (ImageView)mBookContextMenu.findViewById(R.id.iv_menu_mode);	
		setModeIconDisplay();
		mBtnBack = (ImageView) mBookContextMenu.findViewById(R.id.btn_back);
		mBtnIncreaseTextSize = (ImageView) mBookSettings.findViewById(R.id.btn_increase_textsize);
		mBtnDecreaseTextSize = (ImageView) mBookSettings.findViewById(R.id.btn_decrease_textsize);
		mRadioGroupLineSpace = (RadioGroup) mBookSettings.findViewById(R.id.rg_linespace);
		mTextViewTitle = (TextView) mBookContextMenu.findViewById(R.id.tv_title);
		mTextViewTitle.setText(mBookTitle);
		
		// Checks the middle line-spacing button first; the check on the saved level further down
		// then replaces it.
		RadioButton radioButton=(RadioButton) mRadioGroupLineSpace.getChildAt(1);
		radioButton.setChecked(true);
		
		
		hideAllMenuView();
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		mIvCatalogue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncDisplay();
				hideAllMenuView();
				showBookCatalogue();
			}
		});

		mIvSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncDisplay();
				// The selected state of the settings icon tracks whether the settings panel is
				// open, so one click toggles it.
				if (mIvSettings.isSelected()) {
					hideSetingsView();
				} else {
					showSettingsView();
				}
			}
		});
		mIvMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncDisplay();
				hideSetingsView();
				changeDayOrNightModel();
				setModeIconDisplay();
			}
		});
		mViewEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAllMenuView();
			}
		});
		mBtnIncreaseTextSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTextSize(true);
			}
		});
		mBtnDecreaseTextSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTextSize(false);
			}
		});
		mRadioGroupLineSpace.check( R.id.rb_line_small+mPagefactory.getLineSpaceingLevel());
		mRadioGroupLineSpace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An unknown id leaves the level at -1, and it is still passed to the factory.
				int lineSpacingLevel = -1;
				switch (checkedId) {
				case R.id.rb_line_small:
					lineSpacingLevel = 0;
					break;
				case R.id.rb_line_medium:
					lineSpacingLevel = 1;
					break;
				case R.id.rb_line_large:
					lineSpacingLevel = 2;
					break;
				default:
					break;
				}			
				mPagefactory.setLineSpacingLevel(lineSpacingLevel);
				// After any change to spacing, size or mode, rearrange is called so the factory
				// lays out the pages again and redraws the widget.
				mPagefactory.rearrange(mPageWidget);
			}
		});
	}
    /**
     * Draws the current page and gives the widget the same bitmap as both current and next page,
     * so it shows a still page with no turn in progress.
     */
    public void syncDisplay(){
    	mPagefactory.onDraw(mCurPageCanvas);
    	mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		mPageWidget.postInvalidate();
    }
    public void startAnimationIn(){
    	mPageNext.clearAnimation();
		// Slides the end-page layout in from the right and hides the page widget at once.
		Animation animation_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		mPageNext.startAnimation(animation_left_in);
		mPageNext.setVisibility(View.VISIBLE);
		mPageWidget.setVisibility(View.GONE);
    }
    public void startAnimationOut(){
		// Starts the slide-out animation, then hides the end page after 200 ms and shows the page
		// widget after 300 ms. The visibility changes run through runOnUiThread because TimerTask
		// code runs on the Timer's own thread.
		mPageNext.clearAnimation();
		final Timer timer=new Timer();
		
	    TimerTask task = new TimerTask(){
			public void run(){
				runOnUiThread(new Runnable() {
					public void run() { 
						mPageNext.setVisibility(View.GONE);
					} 
				});
			}   
		};
		TimerTask task2 = new TimerTask(){
			public void run(){
				runOnUiThread(new Runnable() {
					public void run() { 	
						mPageWidget.setVisibility(View.VISIBLE);
					} 
				});
				// This is the timer's last task, so its thread ends here.
				timer.cancel();
			}   
		};
		timer.schedule(task, 200);
		timer.schedule(task2, 300);
		Animation animation_right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		mPageNext.startAnimation(animation_right_out);
    }
    private void initScreen(){
   	 // Both window settings must be made before setContentView, and onCreate calls this method
   	 // first.
   	 requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //去除信息栏
       
       DisplayMetrics dm = new DisplayMetrics();
       getWindowManager().getDefaultDisplay().getMetrics(dm);
       // Full display size in pixels, used to size both page bitmaps and the factory.
       mWidth = dm.widthPixels;
       mHeight = dm.heightPixels;     
    }
    protected void onPause() {
    	super.onPause();
        // The reading position goes into a preferences file named by the book's MD5, so each book
        // resumes at its own place. The play order is saved only once a parsed book exists.
        SharedPreferences sf = mContext.getSharedPreferences(mBookName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt("bufBegin", mPagefactory.getBufBegin());
        editor.putInt("chapter", mPagefactory.getchapterCur());
        if(mBookOcfParser != null){
        	editor.putInt("playOrder", mBookOcfParser.getChapterPlayOrder(mPagefactory.getchapterCur()));
        }        
        editor.commit();
        // Display settings are stored apart from the position, so they apply to every book.
        SharedPreferences sfRead = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor  = sfRead.edit();
        mEditor.putBoolean("readModeDay", mPagefactory.isReadModeDay());   
        mEditor.putInt("lineSpacingLevel", mPagefactory.getLineSpaceingLevel());    
        mEditor.putInt("textSize", mPagefactory.getFontSize());   
        mEditor.commit();
    }
    protected void onStop(){
         if(mDownloader != null){
        	 mDownloader = null;
         }
    	super.onStop();
    }
    private void ShowWaitDialog(){
		try {
			// Creates a dialog only when none exists. The dismiss listener clears the field, so a
			// later call can show a new one.
			if (mWaitDialog == null){
				mWaitDialog = new ProgressDialog(this);
				mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialog){
						mWaitDialog = null;
					}
				});
				mWaitDialog.setMessage(this.getResources().getString(R.string.connection_net));
				mWaitDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideWaitDialog(){
		try {
			if ((mWaitDialog != null) && (mWaitDialog.isShowing())){
				mWaitDialog.setCancelable(true);
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Runs off the UI thread. The downloader reports back to mHandler with what = 1 and the parsed
	 * book, or null, on success, or what = -1 on failure. mPathEbook is set before the download
	 * starts, so the handler can build the file path.
	 */
	class DownloadBookThread implements Runnable {
		@Override
		public void run() {
			mDownloader = new HttpGetBook(mContext);
			mPathEbook = mDownloader.getPath();
			mDownloader.downFile(mBookUrl, mBookName, mHandler);
		}
	}
	private void initPageNext(){
		// Gives the end-page layout the factory's text margins, half the vertical margin at top
		// and at bottom. Its touches go to the gesture detector so a fling can close it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int marginHeight = mPagefactory.getMarginHeight();
		int marginWidth = mPagefactory.getMarginWidth();
        lp.setMargins(marginWidth,marginHeight/2,marginWidth,marginHeight/2);
		mPageNext.setLayoutParams(lp);
		mPageNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            return mGestureDetector.onTouchEvent(event);
			}
		});		
	}
    private void initBookSettings(){
        // Both bitmaps use RGB_565 at full screen size and are also registered in ImageCache under
        // fixed keys.
        mCurPageBitmap = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.RGB_565);
        ImageCache.getInstance(mContext).putBitmap(("book_bitmap_cur"), mCurPageBitmap);
        mNextPageBitmap = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.RGB_565);
        ImageCache.getInstance(mContext).putBitmap(("book_bitmap_next"), mNextPageBitmap);
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);
        mPagefactory = new BookPageFactory(this,mWidth,mHeight);
        SharedPreferences sf = mContext.getSharedPreferences(mBookName, Context.MODE_PRIVATE);
        // The saved position defaults to chapter 0, offset 0 and play order 0 for a book with no
        // saved record.
        int chapterCur = sf.getInt("chapter", 0);
        int bufBegin = sf.getInt("bufBegin", 0);
        mPlayOrder= sf.getInt("playOrder", 0);
        // Entry gate. For example, with mChargeNum 5, a saved playOrder of 7 and mBuy 0, reading
        // restarts at chapter 0. With mChargeNum 0 and not bought, the activity returns RESULT_OK
        // with the callback string and finishes.
        if(mPlayOrder > mChargeNum && mChargeNum != 0 && mBuy == 0){
        	chapterCur = 0;
        }else if(mChargeNum == 0 && mBuy == 0){
        	Intent mIntent = new Intent();
            mIntent.putExtra("callback",mCallback);
            this.setResult(Activity.RESULT_OK, mIntent);
			if((mWaitDialog != null) && (mWaitDialog.isShowing())){
				mWaitDialog.dismiss();
			}
			finish();
        }
        mPagefactory.initBufBegin(bufBegin);
        mPagefactory.setmChapterCur(chapterCur);
        SharedPreferences sfRead = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        mPagefactory.initReadMode(sfRead.getBoolean("readModeDay", true));
        // Defaults are day mode, spacing level 1 and the default text size converted by
        // GraphicsUtil.
        mPagefactory.setLineSpacingLevel(sfRead.getInt("lineSpacingLevel", 1));
        mPagefactory.setTextSize(sfRead.getInt("textSize", GraphicsUtil.getDimension(BookPageFactory.TEXT_SIZE_DEFAULT)));
        mPagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.bg));
        if( mShowEndPage == 1){
        	mPagefactory.setNeedShowEnd(true);
        }
        mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        mPageWidget.setOnTouchListener(new View.OnTouchListener() {
        	@Override
			public boolean onTouch(View v, MotionEvent e) {
				// ACTION_DOWN decides the turn. A centre touch only goes to the gesture detector.
				// Any other touch picks the corner to curl from, draws the current page, moves the
				// factory back or forward and draws the target page into the next bitmap.
				boolean ret = false;
				if (v == mPageWidget) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						if(judgePointInCentral(e)){
							mFirstDownIsCenter = true;
							ret = mGestureDetector.onTouchEvent(e);
							return ret;
						}
						mPageWidget.abortAnimation();
						mPageWidget.calcCornerXY(e.getX(), e.getY());				
						mPagefactory.onDraw(mCurPageCanvas);
						if (mPageWidget.DragToRight()) {
							try {
								mPagefactory.prePage();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// On the first page there is nothing before it, so the turn animation
							// plays without a new page and the touch is not consumed.
							if (mPagefactory.isfirstPage()) 
							{
								mPageWidget.startAnimation(1200);
								return false;
							}
							mPagefactory.onDraw(mNextPageCanvas);
						} else {
							try {
								mPagefactory.nextPage();
								// Moving forward into a chapter past the free count, when not
								// bought, ends the activity with the callback string in the same
								// way as the entry gate.
								if(mBookOcfParser != null && mBookOcfParser.getChapterPlayOrder(mPagefactory.getchapterCur()) > mChargeNum && mBuy == 0){
									Intent mIntent = new Intent();
									mIntent.putExtra("callback",mCallback);
									EbookReaderActivity.this.setResult(Activity.RESULT_OK, mIntent);
									if((mWaitDialog != null) && (mWaitDialog.isShowing())){
										mWaitDialog.dismiss();
									}
									EbookReaderActivity.this.finish();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// On the last page with the end page turned off, only the turn
							// animation plays. With it turned on, the event also goes to the
							// gesture detector so onFling can show the end page.
							if ((mPagefactory.islastPage()) && (mShowEndPage != 1)) {
								mPageWidget.startAnimation(1000);
								return false;
							}
							if(mPagefactory.islastPage()){
								mPageWidget.startAnimation(1000);								
								ret = mGestureDetector.onTouchEvent(e);
								return ret;
							}else{
								mPagefactory.onDraw(mNextPageCanvas);
							}
						}
						mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					}else if(e.getAction() == MotionEvent.ACTION_MOVE &&  mPagefactory.islastPage()){	
						ret = mGestureDetector.onTouchEvent(e);
						return ret;
					}else if(e.getAction() == MotionEvent.ACTION_MOVE && mFirstDownIsCenter){
						mGestureDetector.onTouchEvent(e);
						return true;
					}else if(e.getAction() == MotionEvent.ACTION_UP){						
						// Clears the centre flag so the next gesture is judged again from its own
						// ACTION_DOWN.
						mFirstDownIsCenter = false;
					}	
					mPageWidget.doTouchEvent(e);
					ret = mGestureDetector.onTouchEvent(e);
				}
				return ret;
			}
		});
    }
	private boolean judgePointInCentral(MotionEvent e) {
		// True for the middle third of the screen width. For example, with mWidth 1080, x must lie
		// strictly between 360 and 720.
		return 0.33333334f * mWidth < e.getX() &&  0.6666667f * mWidth > e.getX();
	}
    private void initEndPage(){
        TextView bookName = (TextView)findViewById(R.id.book_name);
        TextView currentTime = (TextView)findViewById(R.id.current_time);
        bookName.setText(mBookTitle);
        Calendar ca = Calendar.getInstance();
        // Builds an HH:mm string. For example, 9:05 AM gives "09:05" and 3:30 PM gives hour 3 +
        // 12, so "15:30". Minutes under 10 get a leading zero.
        String timeStr = ""; 
        int minute= ca.get(Calendar.MINUTE);
        int hour= ca.get(Calendar.HOUR);
        if(ca.get(Calendar.AM_PM)==Calendar.AM){
        	if(hour<10){
        		timeStr+="0"+hour;
        	}else{
        		timeStr += hour;
        	}
        }else{
        	timeStr +=hour+12;
        }  
        if(minute<10){
        	timeStr+=":0"+minute;
        }else{
        	timeStr+=":"+minute;
        }
        
        currentTime.setText(timeStr);
        Button read_skip = (Button)findViewById(R.id.read_skip);
        // Each end-page button is shown only when its attribute's visible value is 1. A null or
        // empty href shows a toast and goes nowhere.
        if(mBookLinkBtnAttri.getVisible()==1){
        	read_skip.setVisibility(View.VISIBLE);
        }else{
        	read_skip.setVisibility(View.GONE);
        }
        read_skip.setText(mBookLinkBtnAttri.getBookOptName());
        read_skip.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (mBookLinkBtnAttri.getBookOptHref() == null || mBookLinkBtnAttri.getBookOptHref().equals("")) {
					new TipDialog(mContext).showToast("地址为空", 2000);
				} else {
				  startNewActivity(mBookLinkBtnAttri.getBookOptHref());
				}
			}
        	
        });
        Button read_download = (Button)findViewById(R.id.read_download);
        if(mDownLoadBtnAttri.getVisible()==1){
        	read_download.setVisibility(View.VISIBLE);
        }else{
        	read_download.setVisibility(View.GONE);
        }
        read_download.setText(mDownLoadBtnAttri.getBookOptName());
        read_download.setOnClickListener(new  View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (mDownLoadBtnAttri.getBookOptHref() == null || mDownLoadBtnAttri.getBookOptHref().equals("")) {					
				     new TipDialog(mContext).showToast("地址为空", 2000);
				} else {
				     download(mDownLoadBtnAttri.getBookOptHref());
				}
			}
        	
        });
        Button read_back = (Button)findViewById(R.id.read_back);
        read_back.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				EbookReaderActivity.this.finish();
			}
        	
        });
    } 
    public void download(String url){
        // Opens the address in any app that handles ACTION_VIEW. An empty URL, or a parse
        // exception that leaves content_url null, starts nothing.
        if (url!=null && url.length()>0){
            Intent intent = new Intent (Intent.ACTION_VIEW);
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = null;
            try{
                content_url = Uri.parse(url);
            }catch(Exception e){ }
            
            if(content_url != null){
                intent.setData (content_url);
                mContext.startActivity (intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        }
    }
	/**
	 * Opens the link inside this app's AppcloudActivity, not in an outside app.
	 */
	public void startNewActivity(String url){
		Intent intent = new Intent ();
		intent.setClass(mContext, AppcloudActivity.class);
		intent.putExtra(GlobalConst.INTENT_ACTION_URL, url);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
	}
	private void initHandler(){
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// -1 is a failed download: the activity shows a toast and finishes. 1 is a
				// finished download: with a parsed book the factory opens it by chapters, and
				// without one it opens the file at mPathEbook/mBookName as one text with the
				// title.
				switch(msg.what){
				case -1:
					hideWaitDialog();
					new TipDialog(mContext).showToast("电子书下载失败，请稍后重试!", 2000);
					EbookReaderActivity.this.finish();
					break;
				case 1:
					hideWaitDialog();	
					mBookOcfParser = (BookOcfParser)msg.obj;
					try {
						if(mBookOcfParser != null){
							mPagefactory.openBook(mBookOcfParser);
						}else{
							mPagefactory.openbook(mPathEbook+File.separator+mBookName, mBookTitle);
						}						
						// The first page is drawn only after the book is open, because the factory
						// has no content before that.
						mPagefactory.onDraw(mCurPageCanvas);
						mPageWidget.postInvalidate();
					} catch (IOException e) {
						new TipDialog(mContext).showToast("电子书打开失败，请稍后重试!", 2000);
						EbookReaderActivity.this.finish();
						e.printStackTrace();
					}
					
					break;
				default:break;
				}
			}
			
		};
	}
	private void showBookCatalogue() {
		Intent intent = new Intent();
		intent.setClass(this, BookCatalogueActivity.class);
		intent.putExtra("book", mBookOcfParser);
		intent.putExtra("index", mPagefactory.getchapterCur());
		intent.putExtra("has_buy", mBuy);
		intent.putExtra("chargesfirstnum", mChargeNum);
		// Request code 0x3 is the one onActivityResult checks for the catalogue's answer.
		this.startActivityForResult(intent, 0x3);
	}
   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBack();
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key toggles the popup. The event is still passed to the superclass
			// afterwards.
			if (mPopWindow.isShowing()) {
				hideAllMenuView();
			} else {
				showContextView();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
   private void onBack() {
	    hideWaitDialog();
		finish();
	}
   public void changeTextSize(boolean increase) {
		mPagefactory.changeTextSize(increase);
		mPagefactory.rearrange(mPageWidget);
	}
   public void changeDayOrNightModel() {
		mPagefactory.changeDayOrNightMode();
		mPagefactory.rearrange(mPageWidget);
	}
   @Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
   @Override
	public void onShowPress(MotionEvent e) {}
   @Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only a tap in the middle third opens the menu, because taps at the sides are page turns
		// handled in the touch listener.
		if(judgePointInCentral(e)){
			showContextView();
		}
		return false;
	}
   @Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// 滚屏
		return false;
	}
  @Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
		boolean ret = false;
		// A rightward fling closes the end page when it is showing. A fling of any other direction
		// opens it, but only on the last page, while the widget is visible and the end page is
		// enabled.
		if (e2.getX() > e1.getX()) {
			if (mPageNext.getVisibility() == View.VISIBLE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startAnimationOut();
					}
				});
				ret = true;
			}
		} else if(mPagefactory != null && mPagefactory.islastPage() && mPageWidget.getVisibility() == View.VISIBLE && mShowEndPage == 1){
			// 显示结束页
			initEndPage();
			if (mShowEndPage == 1) {
					startAnimationIn();
			}
			ret = true;
		}
		return ret;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The catalogue returns the chosen chapter index and the parsed book. The same
		// free-chapter gate applies before jumping, and a jump happens only when the index is
		// valid and differs from the current chapter.
		if(requestCode ==  0x3 && resultCode == Activity.RESULT_OK){
			if(data != null){
				int index = data.getIntExtra("index", 0);
				mBookOcfParser = (BookOcfParser)data.getSerializableExtra("book");
				int curIndex = mPagefactory.getchapterCur();
				if(mBookOcfParser != null && mBookOcfParser.getChapterPlayOrder(index) > mChargeNum && mBuy == 0){
					Intent mIntent = new Intent();
					mIntent.putExtra("callback",mCallback);
					EbookReaderActivity.this.setResult(Activity.RESULT_OK, mIntent);
					if((mWaitDialog != null) && (mWaitDialog.isShowing())){
						mWaitDialog.dismiss();
					}
					EbookReaderActivity.this.finish();
				}
				if (curIndex != index && index >= 0) {
					try {
						// Loads the chosen chapter from its start, then lays out and redraws the
						// pages.
						mPagefactory.prepareChapterBuf(index, BookPageFactory.POS_BEGIN);
						mPagefactory.rearrange(mPageWidget);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}
	
	
	private void setModeIconDisplay() {
		// The mode icon is a level-list image. Its level comes from integer resources for day and
		// night, so it follows the factory's current mode.
		mIvMode.setImageLevel(mPagefactory.isReadModeDay() ? mContext.getResources().getInteger(R.integer.level_read_mode_day) : mContext
				.getResources().getInteger(R.integer.level_read_mode_night));
	}
	
	private void hideAllMenuView() {
		mPopWindow.dismiss();
	}
	
	private void showContextView() {
		// The settings panel is hidden each time the menu opens, so the menu always starts in its
		// short form.
		hideSetingsView();
		mPopWindow.update();
		mPopWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);

	}
	private void showSettingsView() {
		mBookSettings.setVisibility(View.VISIBLE);
		mIvSettings.setSelected(true);
	}
	private void hideSetingsView() {
		mBookSettings.setVisibility(View.GONE);
		mIvSettings.setSelected(false);
	}
}
