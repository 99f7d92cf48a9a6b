/*
 * Lets the user position a picture under a square frame and turns the framed part into a JPEG at
 * most 300 pixels a side. onCreate decodes the picture from the intent's data URI at a reduced
 * sample size, and once layout has happened initMatrix fits it to the frame. Touches on the
 * CropView then move mMatrix through onPicTouch. On confirm, getCropBitmap redraws the bitmap
 * through that same matrix onto a canvas shifted to the frame, and onCropSure writes it to the
 * temp cache. The result JSON is returned either at once with the file path, or after UploadTask
 * posts the file and checks the reply.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.appui.CropView;
import com.obvanex.appcloud.util.CacheUtil;
import com.obvanex.appcloud.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 头像裁剪：拖动、双指缩放图片，裁剪CropView框出的正方形，存为JPEG，
 * 有上传地址时上传到该地址，结果(JSON文本)以"result"返回给HeadPic_API。
 */
public class CropPictureActivity extends Activity {
	/** 裁剪结果的最大边长 */
	private static final int MAX_SIZE = 300;
	/**
	 * Returned as the result for every upload failure: a status other than 200, an exception, or a
	 * reply that is not a single JSON value.
	 */
	private static final String RESULT_FAILED = "{\"status\":0}";

	private ImageView mSrcPic;
	private CropView mClipView;
	private Bitmap mBitmap;
	private String mRequestUrl;

	/**
	 * mMatrix maps bitmap pixels to view coordinates and serves both the display (setImageMatrix)
	 * and getCropBitmap, so what is shown is exactly what is cut out; mSavedMatrix is the snapshot
	 * each gesture starts from.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	/**
	 * Set by the first successful initMatrix so later layout passes don't undo the user's pan and
	 * zoom.
	 */
	private boolean mMatrixInited = false;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * DRAG after the first finger goes down, ZOOM once a second finger is more than 10 px away,
	 * NONE after any finger lifts.
	 */
	private int mMode = NONE;
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	/**
	 * Finger distance when ZOOM began; each move scales by the new distance over this one, so the
	 * scale is relative to the gesture start, not to the previous event.
	 */
	private float mOldDist = 1f;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_main);

		mSrcPic = (ImageView) findViewById(R.id.src_pic);
		mClipView = (CropView) findViewById(R.id.clipview);
		// When null or blank, the cropped file's path is returned without uploading.
		mRequestUrl = getIntent().getStringExtra("requesturl");

		// On failure the activity cancels and returns before any listener is attached, so the
		// touch and crop code always has a non-null mBitmap.
		mBitmap = loadBitmap(getIntent().getData());
		if (mBitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mSrcPic.setImageBitmap(mBitmap);

		// 图片的初始位置依赖裁剪框的大小，等布局完成后再设置
		mClipView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs on every layout pass; after the first successful fit initMatrix
						// returns at once.
						initMatrix();
					}
				});

		// 触摸事件交给裁剪框上层的CropView，它与图片区域大小位置相同
		mClipView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onPicTouch(event);
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCropSure();
			}
		});
	}

	/**
	 * 读入图片，按屏幕大小缩小采样，避免内存溢出
	 */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream is = null;
		try {
			// The first pass reads only the dimensions; that consumes the stream, so it is closed
			// and the URI reopened for the real decode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
			// Doubles the sample while halving the image once more would still leave a side at
			// least the screen's longer side. E.g. a 4000x3000 image on a 1920 screen: 4000/2 =
			// 2000 >= 1920 gives sample 2; then 4000/4 = 1000 and 3000/4 = 750 stop the loop, so
			// the bitmap is decoded at 2000x1500.
			int sample = 1;
			while (options.outWidth / (sample * 2) >= maxSide
					|| options.outHeight / (sample * 2) >= maxSide) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bitmap;
		} catch (Exception e) {
			// Any read failure, including a URI that can't be opened, yields null, which onCreate
			// reports before cancelling.
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
				}
			}
			return null;
		} catch (OutOfMemoryError e) {
			// A decode too large for memory also yields null instead of ending the app.
			return null;
		}
	}

	/**
	 * The frame is a square 80% of the view width, inset 10% from the left and centred vertically;
	 * e.g. a 1000x1600 view gives left 100, side 800 and top (1600 - 800) / 2 = 400.
	 */
	private int getCropLeft() {
		return (int) (0.1 * mClipView.getWidth());
	}

	// 与CropView画出的裁剪框一致
	private int getCropTop() {
		return (mClipView.getHeight() - (int) (0.8 * mClipView.getWidth())) / 2;
	}

	private int getCropSide() {
		return (int) (0.8 * mClipView.getWidth());
	}

	/**
	 * 图片缩放到刚好盖住裁剪框，居中于裁剪框
	 */
	private void initMatrix() {
		// A width of 0 means layout has not happened yet; the guard lets both the layout listener
		// and getCropBitmap call this, with the fit done at most once.
		if (mMatrixInited || mBitmap == null || mClipView.getWidth() == 0) {
			return;
		}
		mMatrixInited = true;
		int side = getCropSide();
		// The larger ratio makes the shorter bitmap side exactly span the frame while the other
		// overhangs it: a 2000x1500 bitmap on an 800 frame gets max(0.4, 0.533) = 0.533 and is
		// drawn at about 1067x800.
		float scale = Math.max((float) side / mBitmap.getWidth(),
				(float) side / mBitmap.getHeight());
		// Centring in the whole view also centres on the frame, because the frame is centred both
		// ways.
		float dx = (mClipView.getWidth() - mBitmap.getWidth() * scale) / 2;
		float dy = (mClipView.getHeight() - mBitmap.getHeight() * scale) / 2;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(dx, dy);
		mSrcPic.setImageMatrix(mMatrix);
	}

	private boolean onPicTouch(MotionEvent event) {
		// ACTION_MASK strips the pointer-index bits so second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// Fingers 10 px apart or closer are ignored for zooming, since a tiny start distance
			// would make the ratio jump; the mode stays DRAG.
			if (mOldDist > 10f) {
				mSavedMatrix.set(mMatrix);
				mMid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; moves from the remaining finger are ignored in NONE
		// until a fresh ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				// Each move restarts from the saved matrix and applies the total offset since the
				// gesture began, so no error builds up between events.
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
			} else if (mMode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / mOldDist;
					mMatrix.set(mSavedMatrix);
					// Scales about the midpoint fixed at gesture start; e.g. fingers 100 px apart
					// spreading to 150 px apply 1.5 to the saved matrix.
					mMatrix.postScale(scale, scale, mMid.x, mMid.y);
				}
			}
			break;
		}
		mSrcPic.setImageMatrix(mMatrix);
		// Returning true claims the gesture so the later MOVE and UP events keep arriving here.
		return true;
	}

	/**
	 * Distance between the first two pointers; it is only reached for events that carry at least
	 * two pointers (POINTER_DOWN, or a move while in ZOOM).
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 取裁剪框中显示的部分
	 */
	private Bitmap getCropBitmap() {
		// Fits the matrix now if the layout listener has not done so yet.
		initMatrix();
		int side = getCropSide();
		if (side <= 0) {
			return null;
		}
		// The output side is capped at MAX_SIZE and never enlarged: an 800 px frame gives size 300
		// at canvas scale 300/800 = 0.375, while a 250 px frame stays 250 at scale 1.
		int size = Math.min(side, MAX_SIZE);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// White fills wherever the picture has been dragged off the frame, since JPEG keeps no
		// transparency.
		canvas.drawColor(Color.WHITE);
		float scale = (float) size / side;
		canvas.scale(scale, scale);
		// Because scale is set before translate, frame coordinates are first shifted to the origin
		// and then shrunk to the output size, so drawing through mMatrix reproduces the on-screen
		// placement.
		canvas.translate(-getCropLeft(), -getCropTop());
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(mBitmap, mMatrix, paint);
		return result;
	}

	private void onCropSure() {
		Bitmap bitmap = getCropBitmap();
		// file stays null for a null bitmap or a failed write; both cases end in the toast below
		// with the activity left open for another try.
		File file = null;
		if (bitmap != null) {
			file = new File(CacheUtil.getDirectoryPath(this, CacheUtil.TEMP_FOLDER_NAME)
					+ File.separator + "crop_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}
		if (file == null) {
			Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();
			return;
		}

		// Without an upload address the result is built here from status 1 and the JPEG's absolute
		// path.
		if (mRequestUrl == null || mRequestUrl.trim().length() == 0) {
			JSONObject result = new JSONObject();
			try {
				result.put("status", 1);
				result.put("path", file.getAbsolutePath());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finishWithResult(result.toString());
		} else {
			// The upload runs off the main thread, and the activity finishes only in
			// onPostExecute.
			new UploadTask().execute(mRequestUrl, file.getAbsolutePath());
		}
	}

	/**
	 * Both the local path and every upload outcome end here with RESULT_OK; a failure is carried
	 * in the JSON text, not in the result code.
	 */
	private void finishWithResult(String result) {
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 以multipart/form-data上传裁剪后的图片，返回服务器的JSON应答
	 */
	private class UploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(CropPictureActivity.this, null, "正在上传...");
		}

		@Override
		protected String doInBackground(String... params) {
			// The boundary marks the single file part and, with a trailing --, the end of the
			// form.
			String boundary = "----" + System.currentTimeMillis();
			File file = new File(params[1]);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", DeviceUtil.getUserAgent());
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				// Multipart headers for the one field named file, followed by the JPEG bytes
				// copied from the cache file in 8 KB chunks.
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				FileInputStream fis = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				for (int len = 0; (len = fis.read(buffer)) > 0;) {
					out.write(buffer, 0, len);
				}
				fis.close();
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.flush();
				out.close();

				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return RESULT_FAILED;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int len = 0; (len = is.read(buffer)) > 0;) {
					bos.write(buffer, 0, len);
				}
				is.close();
				String body = new String(bos.toByteArray(), "UTF-8").trim();
				// 结果直接拼入页面的js回调，只接受JSON
				JSONTokener tokener = new JSONTokener(body);
				Object json = tokener.nextValue();
				// Accepted only when the whole trimmed body is one object or array: a bare string
				// or number, or text after the value, gives RESULT_FAILED, and a parse error lands
				// in the catch.
				if ((json instanceof JSONObject || json instanceof JSONArray) && !tokener.more()) {
					return body;
				}
				return RESULT_FAILED;
			} catch (Exception e) {
				e.printStackTrace();
				return RESULT_FAILED;
			} finally {
				// Runs on every path, including the early returns.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before finishing so it is not left attached to a closing
			// window.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			finishWithResult(result);
		}
	}
}
