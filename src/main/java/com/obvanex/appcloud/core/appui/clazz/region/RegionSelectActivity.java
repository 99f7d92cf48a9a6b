/*
 * Lets the user pick a province, city and district from three cascading spinners and returns the
 * choice as a JSON string to the calling activity. onCreate wires the buttons, creates the
 * RegionParser and fills the province spinner. Each province selection rebuilds the city spinner
 * from getCities, and each city selection rebuilds the district spinner from getDistricts, so the
 * selected positions flow downward. The selection handlers keep each level's text and position in
 * fields, which the OK handler checks before putting them in the result intent.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvanex.appcloud.app_appdiy638.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectActivity extends Activity {
	private Button mBtnOk;
	private Button mBtnCancel;
	private Spinner mProvinceSpinner;
	private Spinner mCitySpinner;
	private Spinner mDistrictSpinner;
	private RegionParser mRegionParser;

	private ArrayAdapter<String> mProvinceAdapter;
	private ArrayAdapter<String> mCityAdapter;
	private ArrayAdapter<String> mDistrictAdapter;

	private String mStrProvince;
	private String mStrCity;
	private String mStrDistrict;

	/**
	 * Spinner positions of the current choices: null before the first selection callback, and -1
	 * after a higher level changes until this level reports a new selection.
	 */
	private Integer mProvinceIndex;
	private Integer mCityIndex;
	private Integer mDistrictIndex;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_region_selector);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		registerListeners();
		// Must exist before loadSpinner, which asks it for the province list.
		mRegionParser = new RegionParser(RegionSelectActivity.this);
		loadSpinner();
	}

	private void registerListeners() {
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Log.i("RegionSelectActivity", "p:" + mStrProvince + " c:"
						+ mStrCity + " d:" + mStrDistrict);
				boolean isSetDistrict = true;
				boolean isSetCity = true;
				boolean isSetProvince = true;

				// A level passes when its list has more than one entry and its index is above 0,
				// when its list is empty and its index is not above 0, or when its list has one
				// entry and index 0 is selected. For example, five districts with index 0 fails
				// and index 3 passes, while an empty district list with the reset index -1 passes.
				int districtCount = mDistrictSpinner.getAdapter().getCount();
				if (districtCount > 1) {
					isSetDistrict = mDistrictIndex > 0 ? true : false;
				} else if (districtCount == 0) {
					isSetDistrict = (mDistrictIndex > 0) ? false : true;
				} else {
					isSetDistrict = mDistrictIndex == 0 ? true : false;
				}

				int cityCount = mCitySpinner.getAdapter().getCount();
				if (cityCount > 1) {
					isSetCity = mCityIndex > 0 ? true : false;
				} else if (cityCount == 0) {
					isSetCity = (mCityIndex > 0) ? false : true;
				} else {
					isSetCity = mCityIndex == 0 ? true : false;
				}

				int provinceCount = mProvinceSpinner.getAdapter().getCount();
				if (provinceCount > 1) {
					isSetProvince = mProvinceIndex > 0 ? true : false;
				} else if (provinceCount == 0) {
					isSetProvince = (mProvinceIndex > 0) ? false : true;
				} else {
					isSetProvince = mProvinceIndex == 0 ? true : false;
				}

				// Only when all three levels pass is a result built; otherwise a toast asks for
				// complete information and the activity stays open.
				if (isSetDistrict && isSetCity && isSetProvince) {
					JSONObject resultJsonObj = new JSONObject();
					try {
						resultJsonObj.put("province", mStrProvince == null ? ""
								: mStrProvince);
						resultJsonObj.put("city", mStrCity == null ? ""
								: mStrCity);
						resultJsonObj.put("district",
								mStrDistrict == null ? "" : mStrDistrict);
						 resultJsonObj.put("status", 1);
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					intent.putExtra("result", resultJsonObj.toString());
					// Both buttons finish with RESULT_OK, so the caller must read the status field
					// of the result extra to tell confirm from cancel.
					setResult(Activity.RESULT_OK, intent);
					RegionSelectActivity.this.finish();
				} else {
					Toast.makeText(mContext, "请选择完整信息", Toast.LENGTH_SHORT).show();
				}

			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject resultJsonObj = new JSONObject();
				try {
					 resultJsonObj.put("status", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.putExtra("result", resultJsonObj.toString());
				setResult(Activity.RESULT_OK, intent);
				RegionSelectActivity.this.finish();
			}
		});
	}

	/**
	 * Only the province spinner is set up here; the city and district spinners get their adapters
	 * later, from the cascade this listener starts.
	 */
	private void loadSpinner() {
		mProvinceSpinner = (Spinner) RegionSelectActivity.this
				.findViewById(R.id.province_spinner);
		mProvinceSpinner.setPromptId(R.string.province);
		mProvinceAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, mRegionParser.getProvinces());
		mProvinceAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mProvinceSpinner.setAdapter(mProvinceAdapter);

		mProvinceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						onProvinceSelected();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	public void onDistrictSelected() {
		mStrDistrict = mDistrictSpinner.getSelectedItem().toString();
		mDistrictIndex = mDistrictSpinner.getSelectedItemPosition();
	}

	public void onCitySelected() {
		mCityIndex = mCitySpinner.getSelectedItemPosition();
		// Clears the old district so a district from the previous city cannot reach the result
		// before the new list reports a selection.
		mDistrictIndex = -1;
		mStrDistrict = "";
		mStrCity = mCitySpinner.getSelectedItem().toString();
		mDistrictSpinner = (Spinner) RegionSelectActivity.this
				.findViewById(R.id.county_spinner);
		mDistrictSpinner.setPromptId(R.string.district);

		// Districts are looked up by the stored province position together with this city
		// position, so mProvinceIndex must already hold the current province.
		mDistrictAdapter = new ArrayAdapter<String>(mContext,
				R.layout.simple_spinner_item, mRegionParser.getDistricts(
						mProvinceIndex, mCityIndex));
		mDistrictAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mDistrictSpinner.setAdapter(mDistrictAdapter);
		mDistrictSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						onDistrictSelected();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Records the province, resets city and district state, then replaces the city adapter, whose
	 * listener drives onCitySelected.
	 */
	public void onProvinceSelected() {
		mProvinceIndex = mProvinceSpinner.getSelectedItemPosition();
		mCityIndex = -1;
		mDistrictIndex = -1;
		mStrCity = "";
		mStrDistrict = "";
		mStrProvince = mProvinceSpinner.getSelectedItem().toString();
		mCitySpinner = (Spinner) RegionSelectActivity.this
				.findViewById(R.id.city_spinner);
		mDistrictSpinner = (Spinner) RegionSelectActivity.this
				.findViewById(R.id.county_spinner);

		mCitySpinner.setPromptId(R.string.city);
		mCityAdapter = new ArrayAdapter<String>(mContext,
				R.layout.simple_spinner_item, mRegionParser.getCities(mProvinceIndex));
		mCityAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mCitySpinner.setAdapter(mCityAdapter);
		mCitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						onCitySelected();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}
}
