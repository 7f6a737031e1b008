/*
 * Shows a year, month and day wheel picker as a dialog-style screen, seeded from the "year",
 * "month" and "day" intent extras. When absent, these default to today's month and day and the
 * year twenty years back. Any change on the year or month wheel calls updateDays, which narrows
 * the month and day ranges so the day count fits the chosen month and no date after today can be
 * picked. Submit rebuilds the wheel texts into a dash-joined "result" string returned with
 * RESULT_OK. Cancel, or a touch that no view consumes, just finishes with the slide transition.
 */
package com.calsavex.funmily.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.view.wheelview.NumericWheelAdapter;
import com.calsavex.funmily.view.wheelview.OnWheelChangedListener;
import com.calsavex.funmily.view.wheelview.WheelView;

import java.util.Calendar;

/**
 * 日期选择Activity
 */
public class DateChoiceDialogActivity extends BaseActivity {

	private WheelView monthWheel;
	private WheelView yearWheel;
	private WheelView dayWheel;
	private DateNumericAdapter dayAdapter;
	private DateNumericAdapter monthAdapter;
	private DateNumericAdapter yearAdapter;
	private RelativeLayout rl_action;
	private TextView txt_cancel;
	private TextView txt_submit;

	private Intent mIntent;

	private int curYear;
	private int curMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_choice_layout);
		mIntent = getIntent();

		Calendar calendar = Calendar.getInstance();

		monthWheel = (WheelView) findViewById(R.id.month);
		yearWheel = (WheelView) findViewById(R.id.year);
		dayWheel = (WheelView) findViewById(R.id.day);
		rl_action = (RelativeLayout) findViewById(R.id.rl_action);

		txt_cancel = (TextView) findViewById(R.id.txt_cancel);
		txt_submit = (TextView) findViewById(R.id.txt_submit);

		txt_cancel.setOnClickListener(this);
		txt_submit.setOnClickListener(this);

		// Consuming every touch on the action bar keeps those touches from reaching onTouchEvent
		// below, which would close the dialog.
		rl_action.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		// change handler for year and month wheels
		final OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(yearWheel, monthWheel, dayWheel);
			}
		};

		// month
		curMonth = calendar.get(Calendar.MONTH);
		// Values run 1 to 12, so a wheel index is the month minus one, which matches
		// Calendar.MONTH numbering used by updateDays.
		monthAdapter = new DateNumericAdapter(this, 1, 12, "\u6708");
		monthWheel.setViewAdapter(monthAdapter);
		// "month" extra is 1-based, curMonth is 0-based
		monthWheel.setCurrentItem(mIntent.getIntExtra("month", curMonth + 1) - 1);
		monthWheel.addChangingListener(listener);

		// year
		curYear = calendar.get(Calendar.YEAR);
		// Offers the hundred years ending at the current year; index 0 is curYear - 99, so a year
		// value maps to index year - minValue, e.g. curYear - 20 lands on index 79.
		yearAdapter = new DateNumericAdapter(this, curYear - 99, curYear, "\u5e74");
		yearWheel.setViewAdapter(yearAdapter);
		int year = mIntent.getIntExtra("year", curYear - 20);
		yearWheel.setCurrentItem(year - yearAdapter.minValue);
		yearWheel.addChangingListener(listener);

		// day
		dayAdapter = new DateNumericAdapter(this, 1, 31, "\u65e5");
		updateDays(yearWheel, monthWheel, dayWheel);
		// The "day" extra is 1-based like the month extra, hence the minus one for the wheel
		// index.
		dayWheel.setCurrentItem(mIntent.getIntExtra("day", calendar.get(Calendar.DAY_OF_MONTH)) - 1);
	}

	/**
	 * 更新月份和天数的可选范围，不允许选择今天之后的日期
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		// The comparisons use the 0-based month index against curMonth: if today is the 15th with
		// curMonth 2, the month range becomes 1..3, and choosing index 2 limits days to 1..15.
		Calendar calendar = Calendar.getInstance();
		if (curYear == year.getCurrentItem() + yearAdapter.minValue) {
			monthAdapter.maxValue = curMonth + 1;
			month.setViewAdapter(monthAdapter);
			if (curMonth == month.getCurrentItem()) {
				dayAdapter.maxValue = calendar.get(Calendar.DAY_OF_MONTH);
				dayWheel.setViewAdapter(dayAdapter);
			} else {
				// The day is set to 1 before year and month so that a current date like the 31st
				// cannot roll over when moved into a shorter month such as February.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.YEAR, year.getCurrentItem() + yearAdapter.minValue);
				calendar.set(Calendar.MONTH, month.getCurrentItem());

				// Gives the real length of the chosen month, e.g. 29 for February in a leap year.
				int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				dayAdapter.maxValue = maxDays;
				dayWheel.setViewAdapter(dayAdapter);
			}
		} else {
			monthAdapter.maxValue = 12;
			month.setViewAdapter(monthAdapter);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, year.getCurrentItem() + yearAdapter.minValue);
			calendar.set(Calendar.MONTH, month.getCurrentItem());

			int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			dayAdapter.maxValue = maxDays;
			dayWheel.setViewAdapter(dayAdapter);
		}

		// correct situation when day less
		if (monthWheel.getCurrentItem() >= monthAdapter.maxValue) {
			monthWheel.setCurrentItem(monthAdapter.maxValue - 1, true);
		}
		if (dayWheel.getCurrentItem() >= dayAdapter.maxValue) {
			dayWheel.setCurrentItem(dayAdapter.maxValue - 1);
		}
	}

	/**
	 * A numeric wheel adapter that appends a one-character unit to each number.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		String suffix;

		public DateNumericAdapter(Context context, int minValue, int maxValue, String suffix) {
			super(context, minValue, maxValue);
			setTextSize(18);
			this.suffix = suffix;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			// setData relies on this suffix being exactly one character when it strips it back
			// off.
			return super.getItemText(index) + suffix;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached only for touches no view consumed, so tapping outside the picker closes it
		// without a result.
		finish();
		return true;
	}

	private void setData() {
		Intent intent = new Intent();
		String year = yearAdapter.getItemText(yearWheel.getCurrentItem()).toString();
		// Drops the last character, the unit suffix, leaving the number as NumericWheelAdapter
		// formatted it.
		String year1 = year.subSequence(0, year.length() - 1).toString();

		String month = monthAdapter.getItemText(monthWheel.getCurrentItem()).toString();
		String month1 = month.subSequence(0, month.length() - 1).toString();

		String day = dayAdapter.getItemText(dayWheel.getCurrentItem()).toString();
		String day1 = day.subSequence(0, day.length() - 1).toString();
		// The three numbers are joined with dashes in year, month, day order.
		intent.putExtra("result", year1 + "-" + month1 + "-" + day1);
		
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onClick(View v) {
		// Cancel finishes without setResult, so the caller gets the default RESULT_CANCELED.
		if (v == txt_cancel) {
			finish();
		} else if (v == txt_submit) {
			setData();
			finish();
		}
	}
}
