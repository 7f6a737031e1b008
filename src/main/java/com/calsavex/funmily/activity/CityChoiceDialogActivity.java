/*
 * Shows a two-wheel province and city picker and returns the chosen pair to the caller. Provinces
 * arrive through the CityManager.getProvinces callback. onGetProvinces collects the names and, on
 * the UI thread, fills the province wheel, preselecting the entry that matches the "provice"
 * extra. Every change on the province wheel rebuilds the city wheel from that province's cities,
 * preselecting by the "city" extra. Submit places "result" and "cityCode" in the result intent.
 * Touches outside the action area close the picker without setting a result.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.manager.CityManager;
import com.calsavex.funmily.model.CityModel;
import com.calsavex.funmily.model.ProvinceModel;
import com.calsavex.funmily.view.wheelview.ArrayWheelAdapter;
import com.calsavex.funmily.view.wheelview.OnWheelChangedListener;
import com.calsavex.funmily.view.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

public class CityChoiceDialogActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener, CityManager.OnGetProvincesListener {
	private WheelView country, city;
	private RelativeLayout rl_action;
	private Intent intent;
	private TextView txt_submit, txt_cancel;
	/**
	 * provices and citys hold the names currently on each wheel. list_citys runs parallel to
	 * citys, so a city wheel index is valid in both.
	 */
	private String[] provices;
	private String[] citys;
	private ArrayList<CityModel> list_citys;
	private List<ProvinceModel> list_province;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_layout);
		init();
		initListener();

		CityManager.getProvinces(this, this);
	}

	private void init() {
		intent = getIntent();
		country = (WheelView) findViewById(R.id.country);
		city = (WheelView) findViewById(R.id.city);
		rl_action = (RelativeLayout) findViewById(R.id.rl_action);
		txt_cancel = (TextView) findViewById(R.id.txt_cancel);
		txt_submit = (TextView) findViewById(R.id.txt_submit);
	}

	private void initListener() {
		country.addChangingListener(this);
		txt_cancel.setOnClickListener(this);
		txt_submit.setOnClickListener(this);
		// Consumes every touch on the action area, so those touches never reach onTouchEvent,
		// which would close the picker.
		rl_action.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initData(ArrayList<String> list) {
		provices = list.toArray(new String[0]);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, provices);
		adapter.setTextSize(18);
		country.setViewAdapter(adapter);
		// Falls back to the first province when the extra is missing or matches nothing.
		int index = getCurrentIndex(list, intent.getStringExtra("provice"));
		if (index != -1) {
			country.setCurrentItem(index);
		} else {
			country.setCurrentItem(0);
		}
	}

	/**
	 * Returns the first entry where either string contains the other. For example, a passed name
	 * "Hubei Province" matches a list entry "Hubei", and a passed "Hubei" matches it too. A null
	 * or empty list, or a null name, gives -1.
	 */
	public int getCurrentIndex(ArrayList<String> list, String provice) {
		if (list != null && list.size() > 0 && provice != null) {
			for (int i = 0; i < list.size(); i++) {
				String cityStr = list.get(i);
				if (provice.contains(cityStr) || cityStr.contains(provice)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reached only for touches that no child consumed, such as taps outside rl_action; any of them
	 * closes the picker.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * A result is set only once provinces have loaded. If building the extras throws, for example
	 * while citys is still null, the exception is ignored and RESULT_OK is returned with whatever
	 * extras were added before the failure.
	 */
	private void setData() {
		if (provices != null && provices.length > 0) {
			Intent intent = new Intent();
			try {
				intent.putExtra("result", provices[country.getCurrentItem()] + " " + citys[city.getCurrentItem()]);
				intent.putExtra("cityCode", list_citys.get(city.getCurrentItem()).code);
			} catch (Exception e) {
			}
			CityChoiceDialogActivity.this.setResult(RESULT_OK, intent);
		}
	}

	/**
	 * The wheel index is used directly in list_province; this works because the province wheel was
	 * built from that list in the same order.
	 */
	private void updateCities(WheelView city, int index) {
		if (list_province != null) {
			list_citys = list_province.get(index).citys;
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < list_citys.size(); i++) {
				CityModel model = list_citys.get(i);
				list.add(model.name);
			}
			citys = list.toArray(new String[0]);
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, citys);
			adapter.setTextSize(18);
			city.setViewAdapter(adapter);
			int currentItem = getCurrentIndex(list, intent.getStringExtra("city"));
			if (currentItem != -1) {
				city.setCurrentItem(currentItem);
			} else {
				city.setCurrentItem(0);
			}
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// oldValue is not used; the city wheel is rebuilt for newValue on every change.
		updateCities(city, newValue);
	}

	@Override
	public void onClick(View v) {
		if (v == txt_cancel) {
			finish();
		} else if (v == txt_submit) {
			setData();
			finish();
		}
	}

	@Override
	public void onGetProvinces(List<ProvinceModel> list) {
		// Skips the work once the activity is finishing. The names are built on the calling
		// thread, and only the wheel setup goes through runOnUiThread, which runs at once on the
		// UI thread and otherwise posts to it.
		if (!isFinishing() && list != null) {
			list_province = list;
			final ArrayList<String> list_provice = new ArrayList<String>();
			for (int i = 0; i < list_province.size(); i++) {
				list_provice.add(list_province.get(i).name);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initData(list_provice);
				}
			});
		}
	}

	@Override
	public void onGetProvincesFailed(String what, int errorType) {

	}

	/**
	 * Cancel, submit and outside taps all close through here, so each gets the same exit
	 * animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}
}
