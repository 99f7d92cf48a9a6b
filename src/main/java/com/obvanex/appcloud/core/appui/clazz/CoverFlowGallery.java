/*
 * Shows a horizontal cover flow built from the style's content array. The adapter draws the
 * covers, and getChildStaticTransformation turns each cover and pushes it back according to its
 * distance from the centre. Two public labels show the selected item's title and time; their
 * RelativeLayout rules refer to the gallery's id, so they only take effect when added to the same
 * RelativeLayout as the gallery. Clicking a cover sends its href and target to the activity's
 * schema processor.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.core.style.GalleryManagerStyleSheet;
import com.obvanex.appcloud.util.GraphicsUtil;
import com.obvanex.appcloud.util.JSONUtil;

import org.json.JSONObject;

/**
 * 封面流: 中间的封面正对, 两侧的封面按离中心的距离绕Y轴转动并后退.
 * 选中项的名称和时间显示在画廊底部.
 *
 * @see CoverFlowAdapter
 */
public class CoverFlowGallery extends Gallery {
	/** 两侧封面的最大转角 */
	private static final int MAX_ROTATION = 60;
	/** 两侧封面最远后退的距离 */
	private static final int MAX_ZOOM = 120;
	/** 封面的高度(与 CoverFlowAdapter 一致): 48 + 48/2 */
	private static final int ITEM_HEIGHT = 72;
	/** 画廊底部显示名称和时间的区域高度 */
	private static final int TEXT_BAND_HEIGHT = 40;

	/**
	 * One Camera is reused for every child; save and restore keep one child's transform from
	 * leaking into the next.
	 */
	private final Camera mCamera = new Camera();
	private AppcloudActivity mActivity;
	private GalleryManagerStyleSheet mStyle;
	private CoverFlowAdapter mAdapter;

	public TextView mAlbumName;
	public TextView mAlbumTime;

	public CoverFlowGallery(AppcloudActivity activity, GalleryManagerStyleSheet style) {
		super(activity);
		mActivity = activity;
		mStyle = style;
		setId(R.id.coverflowGalleryView);

		mAdapter = new CoverFlowAdapter(activity);
		mAdapter.setPictureSize(style.mImageWidth, style.mImageHeight);
		mAdapter.setContent(style.mContent);
		setAdapter(mAdapter);
		// A negative spacing makes neighbouring covers overlap.
		setSpacing(-GraphicsUtil.getDimension(8));
		// Without this the Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
		setGravity(Gravity.CENTER_VERTICAL);
		// The covers are centred above the band that holds the name and the time.
		int band = GraphicsUtil.getDimension(TEXT_BAND_HEIGHT);
		setPadding(0, 0, 0, band);
		int visibility = style.mVisible ? View.VISIBLE : View.GONE;
		setVisibility(visibility);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				style.mImageHeight > 0 ? style.mImageHeight : GraphicsUtil.getDimension(ITEM_HEIGHT) + band);
		lp.topMargin = style.mTopMargin;
		setLayoutParams(lp);

		mAlbumTime = createLabel(R.id.album_time, 12);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The time sits on the gallery's bottom edge and the name just above it, both inside the
		// bottom padding.
		timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.coverflowGalleryView);
		mAlbumTime.setLayoutParams(timeParams);
		mAlbumTime.setVisibility(visibility);

		mAlbumName = createLabel(R.id.album_name, 14);
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.ABOVE, R.id.album_time);
		mAlbumName.setLayoutParams(nameParams);
		mAlbumName.setVisibility(visibility);

		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected position indexes straight into the style content; a missing title
				// or time shows as empty text.
				JSONObject item = JSONUtil.getJSONObject(mStyle.mContent, position);
				mAlbumName.setText(JSONUtil.getJSONString(item, "title", ""));
				mAlbumTime.setText(JSONUtil.getJSONString(item, "time", ""));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = JSONUtil.getJSONObject(mStyle.mContent, position);
				String href = JSONUtil.getJSONString(item, "href", null);
				// An item with no href does nothing on click; the target may be null.
				if (href != null && href.length() > 0) {
					mActivity.mSchemaProcesser.dealWithCommand(href, JSONUtil.getJSONString(item, "target", null));
				}
			}
		});
	}

	private TextView createLabel(int id, int textSize) {
		TextView label = new TextView(mActivity);
		label.setId(id);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setSingleLine(true);
		label.setTextColor(Color.DKGRAY);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return label;
	}

	private int getCenterOfCoverflow() {
		// Middle of the content area between the left and right padding.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		float angle = 0;
		if (childWidth > 0 && childCenter != getCenterOfCoverflow()) {
			// Example: with the centre at 240 and a 100-wide child centred at 290, the angle is
			// -50 / 100 * 60 = -30 and the child is pushed back 30 / 60 * 120 = 60. A child a full
			// width or more away is clamped to 60 degrees and 120.
			angle = (float) (getCenterOfCoverflow() - childCenter) / childWidth * MAX_ROTATION;
			angle = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, angle));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		int width = child.getWidth();
		int height = child.getHeight();
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, Math.abs(angle) / MAX_ROTATION * MAX_ZOOM);
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving the child's centre to the origin before the camera matrix, and back after it,
		// makes the child turn about its own centre rather than its top-left corner.
		matrix.preTranslate(-width / 2, -height / 2);
		matrix.postTranslate(width / 2, height / 2);
		// true so the Gallery applies the matrix.
		return true;
	}

	public void stop() {
		// Stops the adapter's pending image loads.
		mAdapter.stopLoading();
	}
}
