/*
 * Wheel adapter that lists consecutive days from minDateInDays to maxDateInDays inclusive, each
 * value a count of days since the Unix epoch. Each item's text is that day's UTC midnight
 * formatted with the given pattern.
 */
package com.calsavex.funmily.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.calsavex.funmily.view.wheelview.AbstractWheelTextAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class WeekDayWheelAdapter extends AbstractWheelTextAdapter{

	
	/** 
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value   最小日期
     * @param maxValue the wheel max value  最大日期
     * @param format the format string
     */
public WeekDayWheelAdapter(Context context, long minValue,  long maxValue, String format) {
	super(context);
	
    this.minDateInDays = minValue;
    this.maxDateInDays = maxValue;
    this.dateFormat = new SimpleDateFormat(format);  //以一个给定的格式字符串构造SimpleDateFormat的一个新实例
    // Formatting in UTC keeps each day number on its own date. A local zone behind UTC would show
    // the previous day.
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
}

public long minDateInDays;
public long maxDateInDays;

/**
 * 日期格式
 */
private SimpleDateFormat dateFormat;




@Override
public CharSequence getItemText(int index) {
    if (index >= 0 && index < getItemsCount()) {

        // The index is an offset from minDateInDays. For example, min 19000 and index 3 give day
        // 19003, which is multiplied by 86,400,000 ms per day.
        long  date = minDateInDays+index;
        if (dateFormat != null) {
            return dateFormat.format(new Date(  date*86400000));
        }
        return Long.toString(date);
    }
    return null;
}

@Override
protected void configureTextView(TextView view) {
    super.configureTextView(view);
    view.setTypeface(Typeface.SANS_SERIF);
    view.setTextSize(14);
}

@Override
public int getItemsCount() {
    // The range is inclusive, so min 10 and max 16 give 7 items; the difference is cast to int.
    return (int) (maxDateInDays-minDateInDays) + 1;
}
}
