/*
 * Lets page script share a message, title, link and image through a grid of share targets shown in
 * a bottom popup. setContent parses the JSON request, then prepareImg takes the image from
 * ImageCache or downloads it. Only after that does onImgPrepared build the ACTION_SEND intent,
 * load the target list from the sns_share_list XML resource on the first request, and show the
 * popup. Tapping a cell dismisses the popup and launches the matching installed app with request
 * code 6, and onActivityResult then calls the page's callback with 1. initView and showShare
 * instead post through the static Umeng controller that every instance shares, reporting 1 or 0
 * from its status code.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.net.AsyncImgLoad;
import com.obvanex.appcloud.net.AsyncNetTask;
import com.obvanex.appcloud.util.ActivityChooser;
import com.obvanex.appcloud.util.ApplicationUtils;
import com.obvanex.appcloud.util.FileUtils;
import com.obvanex.appcloud.util.GlobalConst;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JSONUtil;
import com.obvanex.appcloud.util.UrlParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UmengShare_API extends Base_API {

	/**
	 * Text, title and link from the last accepted setContent call; they start as empty strings, so
	 * composeIntent does not receive null from them.
	 */
	private String mShareMessage = "";
	private String mShareTitle = "";
	private String mContentUrl = "";
	/**
	 * Filled from the cache or the download in prepareImg; saveImageToGallery returns null while
	 * it is null.
	 */
	Bitmap mShareBitmap = null;
	// message => 分享文字
	// title => 分享标题
	// url => 资源的URL(配置后点击捕获文字可直接跳转)
	// img_url => 分享图片的URL
	// callback_fun => 回调JS方法

	/**
	 * name : uMengShare
	 * 
	 * descriptor : com.umeng.share
	 */
	public static final String INTERFACE_NAME = "uMengShare";
	public static final String DESCRIPTOR = "com.umeng.share";
	public static final String TAG = "ShareWX_API";

	/**
	 * Static, so every instance and every request configure and post through this one Umeng
	 * service, and settings made by initView stay on it for later calls.
	 */
	public static final UMSocialService mController = UMServiceFactory
			.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);

	/**
	 * 微信appID
	 */
	public String mWX_appID = "";

	/**
	 * 图片URL
	 */
	public String mImageUrl = "";
	public String mImageFilePath = null;

	/**
	 * Name of the page function to call with 1 or 0 when sharing ends; it is used only after
	 * isJsFunctionName accepts it.
	 */
	private String mCallbackJsFun;
	/**
	 * Rebuilt by composeIntent on each request; onChoice edits it in place before launching it.
	 */
	private Intent mIntent;

	public SocializeConfig mConfig;

	public UmengShare_API(AppcloudActivity context) {
		super(context);
	}

	/**
	 * Targets parsed from the XML resource; mListLocalSns holds the installed activities matched
	 * to them. Both lists are read at the same grid position, and a null in mListLocalSns is
	 * treated as no installed app for that target.
	 */
	private List<SNS> mListSns;
	private List<ResolveInfo> mListLocalSns;

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Read only by showShare; -1 matches no CHOICE_SHARE_ constant, so showShare picks no platform
	 * for it and posts nothing.
	 */
	private int mChoice = -1;

	/**
	 * Takes the tapped grid position, which indexes both lists. A null local entry shows an
	 * install prompt naming the target's app_label. For the QZone and friends cells with a valid
	 * image URL, the intent becomes plain text: the image link is appended and the attached stream
	 * is removed, so "#T#msg" becomes "#T#msg  查看图片:" followed by img_url.
	 */
	private void onChoice(int choice) {
		ResolveInfo li = mListLocalSns.size() < choice - 1 ? null
				: mListLocalSns.get(choice);
		if (li == null) {
			Toast.makeText(mActivity,
					"请安装" + mListSns.get(choice).app_label, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (CHOICE_SHARE_QQZONE == choice || CHOICE_SHARE_FRIENDS == choice) {
				mIntent.setType("text/plain");
				if (UrlParser.urlValid(mImageUrl)) {
					mIntent.putExtra(
							Intent.EXTRA_TEXT,
							mIntent.getExtras().get(Intent.EXTRA_TEXT)
									+ "  查看图片:" + mImageUrl);
					mIntent.removeExtra(Intent.EXTRA_STREAM);
				}
			}

			// Request code 6 is the value onActivityResult checks before it fires the page
			// callback.
			ActivityChooser
					.startActivityForResult(6, mIntent, li, mActivity);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked, so any return from the launched share app reports okFlag 1.
		if (requestCode == 6) {
			if (isJsFunctionName(mCallbackJsFun)) {
				int okFlag = 1;

				mBrowserDiv.loadJs(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT
						+ mCallbackJsFun + "(" + okFlag + ")");
			}
		}

	}

	/**
	 * Accepts a dotted chain of JS identifiers such as "app.onShare" or "$cb" and rejects text
	 * like "f();x" or an empty string, because the name is pasted straight into the javascript
	 * command.
	 */
	private static boolean isJsFunctionName(String name) {
		return name != null
				&& name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}

	/**
	 * Null, empty or unparsable input leaves the previous fields unchanged and shows nothing,
	 * since the JSONObject constructor throws before any assignment. Missing keys become empty
	 * strings, so an empty callback_fun means no callback. The flow then continues in prepareImg,
	 * possibly after an asynchronous download.
	 */
	public void setContent(String jsonStr) {
		if (jsonStr == null || jsonStr.length() <= 0) {
			return;
		}
		try {
			JSONObject param = new JSONObject(jsonStr);
			mShareMessage = JSONUtil.getJSONString(param, "message", "");
			mShareTitle = JSONUtil.getJSONString(param, "title", "");
			mContentUrl = JSONUtil.getJSONString(param, "url", "");
			mWX_appID = JSONUtil.getJSONString(param, "wx_appid", "");
			mImageUrl = JSONUtil.getJSONString(param, "img_url", "");
			mCallbackJsFun = JSONUtil.getJSONString(param, "callback_fun", "");

			prepareImg();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from both branches of prepareImg once the bitmap is ready. It passes the cache's
	 * file name for img_url so the share attaches the stored image. The target list and its
	 * installed-app match are built only on the first request, from that request's intent, and
	 * later requests reuse them.
	 */
	private void onImgPrepared() {
		composeIntent(mShareTitle, mShareMessage, ImageCache.getInstance(
				mActivity).getImageFileName(mImageUrl));

		if (mListSns == null) {
			initLocalShare();
		}

		showShareSelectBoard();
	}

	private void prepareImg() {
		// On a cache hit the download is skipped and onImgPrepared runs at once on the calling
		// thread.
		mShareBitmap = ImageCache.getInstance(mActivity).getBitmap(mImageUrl);

		if (mShareBitmap == null) {
			mActivity.mInterfaceList.loadingBar_API.showLoadingBar();
			// Downloads at 315x315. The callback hides the loading bar, caches and saves the
			// bitmap, and then continues the flow, so the popup appears only after the download
			// finishes.
			AsyncImgLoad asyncImgLoad = new AsyncImgLoad(mActivity, mImageUrl,
					(mShareBitmap == null), 315, 315, true,
					new AsyncNetTask.OnCompleteCallback() {

						@Override
						public void onComplete(Object data, Object params) {
							mActivity.mInterfaceList.loadingBar_API
									.hideLoadingBar();

							mShareBitmap = (Bitmap) data;
							ImageCache.getInstance(mActivity)
									.putAndSaveBitmap(mImageUrl, mShareBitmap);

							onImgPrepared();
						}

					});
			asyncImgLoad.execute(mImageUrl);
		} else {
			onImgPrepared();
		}
	}

	private PopupWindow mPopupWindow;

	private void showShareSelectBoard() {
		// The popup and its grid are built once and reused; the grid's adapter reads mListSns when
		// it draws.
		if (null == mPopupWindow) {
			mPopupWindow = new PopupWindow(getPopContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// 设置popWindow的显示和消失动画
			mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			BitmapDrawable dw = new BitmapDrawable();
			// 设置弹出窗体的背景
			mPopupWindow.setBackgroundDrawable(dw);
			mPopupWindow.getContentView().setFocusableInTouchMode(true);
			mPopupWindow.getContentView().setFocusable(true);
			mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean handled = false;
					// && binds tighter than ||, so any menu key event dismisses the popup, while
					// the back key does so only on its first key-down.
					if (keyCode == KeyEvent.KEYCODE_MENU
							|| keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						if (null != mPopupWindow && mPopupWindow.isShowing()) {
							mPopupWindow.dismiss();
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		// Showing is skipped while the popup is visible, so a repeated request does not stack
		// popups.
		if (null != mPopupWindow && !mPopupWindow.isShowing()) {
			mPopupWindow.update();
			mPopupWindow.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
		}
	}

	private View getPopContentView() {
		GridView gv = new GridView(mActivity);
		gv.setAdapter(new ShareAdapter());
		// Four columns match the quarter-screen button width that ShareAdapter sets.
		gv.setNumColumns(4);
		gv.setBackgroundColor(Color.WHITE);
		gv.setVerticalSpacing(0);
		gv.setHorizontalSpacing(0);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		gv.setLayoutParams(lp);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mPopupWindow.dismiss();
				onChoice(position);
			}
		});
		return gv;

	}

	/**
	 * Configures the shared controller with the current text and image, SSO handlers for QZone,
	 * Sina and Tencent Weibo, the QQ platform, and a QZone content carrying link and title. WeChat
	 * and WeChat moments handlers are added only when wx_appid was given, each titled with
	 * mShareTitle. Because the controller is static, this configuration persists across requests.
	 */
	private void initView() {
		// 配置需要分享的内容
		mController.setShareContent(mShareMessage);
		UMImage md = new UMImage(mActivity, mImageUrl);
		mController.setShareMedia(md);

		mConfig = mController.getConfig();
		mConfig.setSsoHandler(new QZoneSsoHandler(mActivity));
		mConfig.setSsoHandler(new SinaSsoHandler());
		mConfig.setSsoHandler(new TencentWBSsoHandler());

		String qqAppID = "YOUR_QQ_APP_ID";
		mController.getConfig().supportQQPlatform(mActivity, qqAppID,"http://www.umeng.com/social");
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(mActivity, qqAppID));

		//是否需要配置微信分享的APPID
		if (null != mWX_appID && !mWX_appID.equals("")) {
			UMWXHandler wxHandler = mController.getConfig()
					.supportWXPlatform(mActivity, mWX_appID, mContentUrl);
			wxHandler.setCircleTitle(mShareTitle);
			UMWXHandler wxCircleHandler = mController.getConfig()
					.supportWXCirclePlatform(mActivity, mWX_appID, mContentUrl);
			wxCircleHandler.setCircleTitle(mShareTitle);
		}

		QZoneShareContent qzone = new QZoneShareContent(); // 设置分享文字
		qzone.setShareContent(mShareMessage); // 设置点击消息的跳转URL
		qzone.setTargetUrl(mContentUrl); // 设置分享内容的标题
		qzone.setTitle(mShareTitle); // 设置分享图片
		qzone.setShareImage(md);
		mController.setShareMedia(qzone);

	}

	/**
	 * Maps mChoice to an Umeng platform. QZone is posted at once with a fresh image and no
	 * listener, so no page callback follows; the "more" choice and unknown values post nothing.
	 * WeChat and moments are posted only when a WeChat app ID is set, while Sina, Tencent and
	 * Renren are posted without that check. The listener reports 1 to the page for status code 200
	 * and 0 otherwise.
	 */
	private void showShare() {
		SHARE_MEDIA form = null;
		switch (mChoice) {
		case CHOICE_SHARE_WEIXIN:
			form = SHARE_MEDIA.WEIXIN;
			break;
		case CHOICE_SHARE_FRIENDS:
			form = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case CHOICE_SHARE_QQZONE:
			form = SHARE_MEDIA.QZONE;
			mController.getConfig().supportQQPlatform(mActivity, false, "http://www.umeng.com");
			UMImage mImage = new UMImage(mActivity, mImageUrl);

			mController.setShareContent(mShareMessage);
			mController.setShareMedia(mImage);
			mController.openShare(mActivity, false);
			mController.postShare(mActivity, form, null);
			return;
		case CHOICE_SHARE_SINAWEIBO:
			form = SHARE_MEDIA.SINA;
			break;
		case CHOICE_SHARE_TXWEIBO:
			form = SHARE_MEDIA.TENCENT;
			break;
		case CHOICE_SHARE_RENREN:
			form = SHARE_MEDIA.RENREN;
			break;
		case CHOICE_SHARE_MORE:
			return;
		default:
			break;

		}

		if (form != null
				&& ((mWX_appID != null && mWX_appID.length() != 0) || (form != SHARE_MEDIA.WEIXIN && form != SHARE_MEDIA.WEIXIN_CIRCLE))) {
			mController.postShare(mActivity, form, new SocializeListeners.SnsPostListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,
						SocializeEntity entity) {
					int okFlag = 0;
					if (eCode == 200) {
						okFlag = 1;
					}

					if (isJsFunctionName(mCallbackJsFun)) {
						mBrowserDiv.loadJs(GlobalConst.SCHEMA_COMMAND_JAVASCRIPT
								+ mCallbackJsFun + "(" + okFlag + ")");
					}
				}
			});
		}
	}

	public void openUserCenter() {
		  mController.openUserCenter(mActivity, 16);
	}
	
	public void test() {
		openUserCenter();
	}

	/**
	 * One share target from the XML list: labels, the space-separated package names split into
	 * pkg, the grid caption text, and the name of a fallback drawable.
	 */
	public static class SNS implements Parcelable {
		public String act_label;
		public String act_label_en;
		public String app_label;
		public String[] pkg;
		public String text;
		public String icon_reserve;

		public SNS(String act_label, String act_label_en, String app_label, String[] pkg,
				String text, String icon_reserve) {
			this.act_label = act_label;
			this.act_label_en = act_label_en;
			this.app_label = app_label;
			this.pkg = pkg;
			this.text = text;
			this.icon_reserve = icon_reserve;
		}

		public static final Parcelable.Creator<SNS> CREATOR = new Parcelable.Creator<SNS>() {
			@Override
			public SNS createFromParcel(Parcel source) {
				// Fields must be read in the order writeToParcel writes them; the array length
				// comes first so the array can be sized before readStringArray fills it.
				String act_label = source.readString();
				String act_label_en = source.readString();
				String app_label = source.readString();
				int len = source.readInt();
				String[] pkg = new String[len];
				source.readStringArray(pkg);
				String text = source.readString();
				String icon_reserve = source.readString();
				return new SNS(act_label, act_label_en, app_label, pkg,
						text, icon_reserve);
			}

			@Override
			public SNS[] newArray(int size) {
				return new SNS[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(act_label);
			dest.writeString(act_label_en);
			dest.writeString(app_label);
			dest.writeInt(pkg.length);
			dest.writeStringArray(pkg);
			dest.writeString(text);
			dest.writeString(icon_reserve);
		}
	}

	/**
	 * Must run after composeIntent, because the installed activities are matched against mIntent.
	 */
	private void initLocalShare() {
		parseShareSnsList();
		mListLocalSns = ActivityChooser.queryIntentActivities(mActivity,
				mIntent, mListSns);
	}

	/**
	 * When no sns_share_list XML resource exists (id 0), the list stays empty and the grid shows
	 * no cells. Each item start tag becomes one SNS in document order, and that order fixes which
	 * grid position each CHOICE_SHARE_ constant refers to.
	 */
	private void parseShareSnsList() {
		mListSns = new ArrayList<SNS>();
		int id = mActivity.getResources().getIdentifier("sns_share_list",
				"xml", mActivity.getPackageName());
		if (id != 0) {
			XmlResourceParser xrp = mActivity.getResources().getXml(id);
			// -1 matches no event type, so the first pass only advances to the first event.
			int et = -1;
			while (et != XmlPullParser.END_DOCUMENT) {
				if (et == XmlPullParser.START_TAG) {
					// 这里获得<>标签名称
					if (xrp.getName().equals("item")) {
						String label = xrp.getAttributeValue(null, "act_label");
						String label_en = xrp.getAttributeValue(null,
								"act_label_en");
						String app_label = xrp.getAttributeValue(null,
								"app_label");
						String pkg = xrp.getAttributeValue(null, "pkg");
						// For example, pkg="com.a com.b" yields the two package names com.a and
						// com.b.
						String[] pkgs = pkg.split(" ");
						String text = xrp.getAttributeValue(null, "text");
						String icon_reserve = xrp.getAttributeValue(null,
								"icon_reserve");
						SNS sns = new SNS(label, label_en, app_label, pkgs,
								text, icon_reserve);
						mListSns.add(sns);
					}
				}
				try {
					et = xrp.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			xrp.close();
		}

	}

	private void composeIntent(String subject, String text, String filename) {
		subject = subject == null ? "" : subject;
		text = text == null ? "" : text;
		Uri uri = null;
		if (filename != null) {
			File file = new File(filename + ".jpg");
			if (!file.exists()) {
				File of = new File(filename);
				try {
					FileUtils.copy(of, file);
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
			try {
				uri = Uri.fromFile(file);
			} catch (Exception e) {
			}
		}
		String sigature = "";
		if (!UrlParser.urlValid(mContentUrl)) {
			sigature = "#" + subject + "#" + text;
		} else {
			sigature = "#" + subject + "#" + text + "  查看链接:" + mContentUrl;
		}
		if (uri == null) {
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			mIntent.putExtra(Intent.EXTRA_TITLE, subject);
			mIntent.putExtra(Intent.EXTRA_TEXT, sigature);
		} else {
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("image/*");
			mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			mIntent.putExtra(Intent.EXTRA_TITLE, subject);
			mIntent.putExtra(Intent.EXTRA_TEXT, sigature);
			mIntent.putExtra("sms_body", sigature);
			mIntent.putExtra("Kdescription", sigature);
			mIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
	}

	/**
	 * Inserts the shared bitmap into the media store, titled by the MD5 of its URL and described
	 * by the cache directory name. Returns the new item's URI string, or null when there is no
	 * image URL or bitmap, or when the insert throws.
	 */
	private String saveImageToGallery() {
		String url = null;
		if (mImageUrl == null || mImageUrl.equals("") || mShareBitmap == null) {

		} else {
			try {
				ContentResolver resolver = mActivity.getContentResolver();
				url = MediaStore.Images.Media
						.insertImage(
								resolver,
								mShareBitmap,
								GlobalConst.Md5(mImageUrl),
								mActivity.getString(R.string.cache_dir_name));
			} catch (Exception io) {
				io.printStackTrace();
			}
		}
		return url;
	}


	// 将图片文件登记到系统媒体库
	private Uri save(String file) {
		// Sets only the title, display name, JPEG MIME type and the given file path; 7 is just the
		// initial capacity of the ContentValues.
		Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String IMAGE_MIME_TYPE = "image/jpeg";
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, mShareTitle);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, mShareTitle);
		values.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE);
		values.put(MediaStore.Images.Media.DATA, file);
		Uri uri = mActivity.getContentResolver().insert(STORAGE_URI, values);
		return uri;
	}

	/**
	 * Draws one button per SNS target. The position indexes both mListSns and mListLocalSns, so
	 * mListLocalSns needs an entry for each target when it is non-null.
	 */
	class ShareAdapter extends BaseAdapter {
		PackageManager mPackageManager = mActivity.getPackageManager();

		public ShareAdapter() {
		}

		@Override
		public int getCount() {
			// Null-safe, so a grid drawn before the list is parsed shows zero cells.
			return null == mListSns ? 0 : mListSns.size();
		}

		@Override
		public Object getItem(int position) {
			return null == mListSns ? null : mListSns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Button btn = null;
			if (null == convertView) {
				btn = new Button(mActivity);
				// A quarter of the screen width, so four buttons fill the grid's four columns.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						(int) (GraphicsUtil.SCREEN_WIDTH * 0.25),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(lp);

				// The buttons neither take focus nor handle clicks, so taps reach the GridView's
				// item click listener instead of being consumed by the button.
				btn.setFocusable(false);
				btn.setFocusableInTouchMode(false);
				btn.setClickable(false);
				btn.setTextColor(Color.BLACK);
				btn.setSingleLine(true);
			} else {
				btn = (Button) convertView;
			}
			btn.setText(mListSns.get(position).text);
			btn.setBackgroundDrawable(null);
			
			
			// The icon comes from the installed app when one matched, and otherwise from the
			// drawable named by icon_reserve. It is sized to 44 square through
			// GraphicsUtil.getDimension and placed above the text.
			Drawable du = null;
			if (null != mListLocalSns
					&& mListLocalSns.get(position) != null) {
				du = mListLocalSns.get(position).loadIcon(mPackageManager);
			} else {
				du = ApplicationUtils.getDrawableByName(mActivity, mListSns.get(position).icon_reserve);
			}
			du.setBounds(0, 0, GraphicsUtil.getDimension(44), GraphicsUtil.getDimension(44));
			btn.setCompoundDrawables(null, du, null, null);
			return btn;
		}
	}

	/**
	 * Grid positions of the targets as listed in sns_share_list. onChoice and showShare compare
	 * against them, so they hold only while the XML keeps this order.
	 */
	public static final int CHOICE_SHARE_WEIXIN = 0;
	public static final int CHOICE_SHARE_FRIENDS = 1;
	public static final int CHOICE_SHARE_QQZONE = 2;
	public static final int CHOICE_SHARE_SINAWEIBO = 3;
	public static final int CHOICE_SHARE_TXWEIBO = 4;
	public static final int CHOICE_SHARE_RENREN = 5;
	public static final int CHOICE_SHARE_MORE = 6;
}
