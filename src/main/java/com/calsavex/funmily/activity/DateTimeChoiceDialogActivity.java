/*
 * Shows a day, hour and minute wheel picker bounded by minimum and maximum instants passed as
 * epoch-millisecond extras. The day wheel lists whole days between the bounds. weekDayChanged
 * resets the hour range for the chosen day and then calls hourChanged, which resets the minute
 * range, so only the first and last day get partial ranges. onCreate must build the hour and
 * minute adapters before its final weekDayChanged call. Submit turns the day index back into a
 * calendar date, adds the chosen hour and minute in local time, and returns the instant as the
 * "time" extra.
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
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 日期时间选择Activity。可传入开始时间和结束时间
 */
public class DateTimeChoiceDialogActivity extends BaseActivity {

	/**
	 * Both extras carry epoch milliseconds as a long.
	 */
	public static final String INTENT_EXTRA_MIN_TIME = "intent_extra_min_date";
	public static final String INTENT_EXTRA_MAX_TIME = "intent_extra_max_date";
	// 日期范围选择器
	private WeekDayWheelAdapter weekDayWheelAdapter;
	private Calendar minDate = Calendar.getInstance();
	private Calendar maxDate = Calendar.getInstance();
	// 日期
	private WheelView weekDayWheel;
	// 小时
	private DateNumericAdapter hourAdapter;
	private WheelView hourWheel;
	// 分钟
	private DateNumericAdapter minuteAdapter;
	private WheelView minuteWheel;

	private RelativeLayout rl_action;
	private TextView txt_cancel;
	private TextView txt_submit;

	private Intent mIntent;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datetime_choice_layout);
		// 各Wheel
		weekDayWheel = (WheelView) findViewById(R.id.week_day);
		hourWheel = (WheelView) findViewById(R.id.hour);
		minuteWheel = (WheelView) findViewById(R.id.minute);
		// 工具条
		rl_action = (RelativeLayout) findViewById(R.id.rl_action);
		txt_cancel = (TextView) findViewById(R.id.txt_cancel);
		txt_submit = (TextView) findViewById(R.id.txt_submit);

		txt_cancel.setOnClickListener(this);
		txt_submit.setOnClickListener(this);

		rl_action.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		mIntent = getIntent();
		// Without the extra the lower bound is epoch zero.
		minDate.setTimeInMillis(mIntent.getLongExtra(INTENT_EXTRA_MIN_TIME, 0));
		maxDate.setTimeInMillis(mIntent.getLongExtra(INTENT_EXTRA_MAX_TIME, 4638873600000L));

		Calendar calendar = Calendar.getInstance();
		// Month is 1-based here and converted with month - 1 when the initial instant is built.
		year = mIntent.getIntExtra("year", calendar.get(Calendar.YEAR) - 20);
		month = mIntent.getIntExtra("month", calendar.get(Calendar.MONTH) + 1);
		day = mIntent.getIntExtra("day", calendar.get(Calendar.DAY_OF_MONTH));
		hour = mIntent.getIntExtra("hour", calendar.get(Calendar.HOUR_OF_DAY));
		minute = mIntent.getIntExtra("minute", calendar.get(Calendar.MINUTE));

		// Integer division by 86,400,000 turns each bound into a count of whole UTC days since the
		// epoch; e.g. 2 × 86,400,000 + 5 ms gives day 2.
		weekDayWheelAdapter = new WeekDayWheelAdapter(this, minDate.getTimeInMillis() / (24 * 60 * 60 * 1000),
				maxDate.getTimeInMillis() / (24 * 60 * 60 * 1000), "MM\u6708dd\u65e5 E");

		weekDayWheel.setViewAdapter(weekDayWheelAdapter);
		// The initial local date-time is reduced to the same day count, and subtracting the
		// adapter's first day gives the wheel index.
		weekDayWheel.setCurrentItem((int) (new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis()
				/ (24 * 60 * 60 * 1000) - weekDayWheelAdapter.minDateInDays));
		weekDayWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				weekDayChanged();
			}
		});

		// Starts as the full 0..23 range; weekDayChanged narrows it on the first or last day.
		hourAdapter = new DateNumericAdapter(this, minDate.getActualMinimum(Calendar.HOUR_OF_DAY),
				minDate.getActualMaximum(Calendar.HOUR_OF_DAY), "\u65f6");
		hourWheel.setViewAdapter(hourAdapter);
		// Adapters begin at minValue, so a wheel index is always value - minValue.
		hourWheel.setCurrentItem(hour - hourAdapter.minValue);
		hourWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				hourChanged();
			}
		});

		minuteAdapter = new DateNumericAdapter(this, minDate.getActualMinimum(Calendar.MINUTE),
				minDate.getActualMaximum(Calendar.MINUTE), "\u5206");
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCurrentItem(minute - minuteAdapter.minValue);

		// Applies the edge-day limits to the initial selection; on the first or last day this
		// moves the hour and minute wheels to index 0.
		weekDayChanged();
	}

	private void hourChanged() {
		// Index 0 on both wheels means the minimum day and its minimum hour, since weekDayChanged
		// set the hour range to start at minDate's hour; e.g. a bound of 10:25 allows minutes
		// 25..59 there.
		if (weekDayWheel.getCurrentItem() == 0 && hourWheel.getCurrentItem() == 0) {
			minuteAdapter.minValue = minDate.get(Calendar.MINUTE);
			minuteAdapter.maxValue = minDate.getActualMaximum(Calendar.MINUTE);
			minuteWheel.setViewAdapter(minuteAdapter);
			minuteWheel.setCurrentItem(0);
		} else if (weekDayWheel.getCurrentItem() == weekDayWheelAdapter.getItemsCount() - 1
				&& hourWheel.getCurrentItem() == hourAdapter.getItemsCount() - 1) {
			minuteAdapter.minValue = maxDate.getActualMinimum(Calendar.MINUTE);
			minuteAdapter.maxValue = maxDate.get(Calendar.MINUTE);
			minuteWheel.setViewAdapter(minuteAdapter);
			minuteWheel.setCurrentItem(0);
		} else {
			minuteAdapter.minValue = minDate.getActualMinimum(Calendar.MINUTE);
			minuteAdapter.maxValue = minDate.getActualMaximum(Calendar.MINUTE);
			minuteWheel.setViewAdapter(minuteAdapter);
		}
	}

	private void weekDayChanged() {
		// Checked first, so when both bounds fall on one day (a single item) only the lower-bound
		// limits apply.
		if (weekDayWheel.getCurrentItem() == 0) {
			hourAdapter.minValue = minDate.get(Calendar.HOUR_OF_DAY);
			hourAdapter.maxValue = minDate.getActualMaximum(Calendar.HOUR_OF_DAY);
			hourWheel.setViewAdapter(hourAdapter);
			hourWheel.setCurrentItem(0);
			hourChanged();
		} else if (weekDayWheel.getCurrentItem() == weekDayWheelAdapter.getItemsCount() - 1) {
			// On the last day hours run from 0 up to maxDate's hour.
			hourAdapter.minValue = maxDate.getActualMinimum(Calendar.HOUR_OF_DAY);
			hourAdapter.maxValue = maxDate.get(Calendar.HOUR_OF_DAY);
			hourWheel.setViewAdapter(hourAdapter);
			hourWheel.setCurrentItem(0);
			hourChanged();
		} else {
			hourAdapter.minValue = minDate.getActualMinimum(Calendar.HOUR_OF_DAY);
			hourAdapter.maxValue = minDate.getActualMaximum(Calendar.HOUR_OF_DAY);
			hourWheel.setViewAdapter(hourAdapter);
			hourChanged();
		}
	}

	/**
	 * 日期Adapter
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
			// Called after super.configureTextView, so each view ends at size 14 whatever size the
			// base setup applied.
			view.setTextSize(14);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			// The suffix is the unit character shown after each number.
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
		// Only touches that no view consumed get here, so tapping outside the wheels closes
		// without a result.
		finish();
		return true;
	}

	private void setData() {
		Intent intent = new Intent();
		// A UTC calendar reverses the UTC day division used to build the adapter, so the index
		// maps back to the same calendar date.
		Calendar regDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The 1000L keeps the multiplication in long; a day count in the tens of thousands times
		// 86,400,000 would overflow int.
		regDate.setTimeInMillis((weekDayWheel.getCurrentItem() + weekDayWheelAdapter.minDateInDays) * (24 * 60 * 60 * 1000L));
		int year = regDate.get(Calendar.YEAR);
		int month = regDate.get(Calendar.MONTH);
		int day = regDate.get(Calendar.DAY_OF_MONTH);

		// Wheel indexes become values by adding each adapter's current minValue, which shifts on
		// edge days.
		int hour = hourWheel.getCurrentItem() + hourAdapter.minValue;
		int min = minuteWheel.getCurrentItem() + minuteAdapter.minValue;
		// Calendar.MONTH is already 0-based as the constructor expects; the instant is built in
		// the default time zone with seconds set to zero.
		GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, 0);
		intent.putExtra("time", date.getTimeInMillis());
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onClick(View v) {
		// Cancel finishes without setResult, leaving the caller with RESULT_CANCELED.
		if (v == txt_cancel) {
			finish();
		} else if (v == txt_submit) {
			setData();
			finish();
		}
	}
}
