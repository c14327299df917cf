package com.renvilia.mpa.ui;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvilia.mpa.app.R;

/**
 * Date dialog with a month and a year picker, and a day picker in front when asked for. The title
 * shows the date being picked; OK hands it to the listener and closes, Cancel only closes. Each
 * time the dialog is shown the pickers start from the last date set with OK, or from the starting
 * date. Years run from ten before to twenty after the starting year.
 */
public class DateSlider extends Dialog {
	
	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}
	
	private final OnDateSetListener onDateSetListener;
	private final boolean withDay;
	private final String titleFormat;
	private Calendar mTime;
	
	private TextView mTitleText;
	private NumberPicker dayPicker;
	private NumberPicker monthPicker;
	private NumberPicker yearPicker;
	
	/**
	 * titleFormat is a String.format pattern that gets the date three times, e.g. "%tY %tB".
	 */
	protected DateSlider(Context context, OnDateSetListener l, Calendar initialTime, boolean withDay,
			String titleFormat) {
		super(context);
		this.onDateSetListener = l;
		this.withDay = withDay;
		this.titleFormat = titleFormat;
		this.mTime = (Calendar) initialTime.clone();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dateslider);
		
		mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.dateSliderMainLayout);
		
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				showTitle(readPickers());
			}
		};
		
		if (withDay) {
			dayPicker = addPicker(mainLayout, 1, 31, changeListener);
		}
		monthPicker = addPicker(mainLayout, 0, 11, changeListener);
		// getShortMonths has a thirteenth, empty entry.
		monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
		int year = mTime.get(Calendar.YEAR);
		yearPicker = addPicker(mainLayout, year - 10, year + 20, changeListener);
		yearPicker.setWrapSelectorWheel(false);
		
		Button okButton = (Button) findViewById(R.id.dateSliderOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTime = readPickers();
				onDateSetListener.onDateSet(DateSlider.this, mTime);
				dismiss();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.dateSliderCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		yearPicker.setValue(mTime.get(Calendar.YEAR));
		monthPicker.setValue(mTime.get(Calendar.MONTH));
		if (dayPicker != null) {
			dayPicker.setMaxValue(mTime.getActualMaximum(Calendar.DAY_OF_MONTH));
			dayPicker.setValue(mTime.get(Calendar.DAY_OF_MONTH));
		}
		showTitle(mTime);
	}
	
	private NumberPicker addPicker(LinearLayout layout, int min, int max,
			NumberPicker.OnValueChangeListener changeListener) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Values change by scrolling only; no keyboard.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(changeListener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);
		layout.addView(picker, params);
		return picker;
	}
	
	/**
	 * The date the pickers show. It also limits the day picker to the length of the picked month.
	 * Without a day picker the day is the 1st.
	 */
	private Calendar readPickers() {
		Calendar c = (Calendar) mTime.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, yearPicker.getValue());
		c.set(Calendar.MONTH, monthPicker.getValue());
		if (dayPicker != null) {
			dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
			c.set(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		}
		return c;
	}
	
	private void showTitle(Calendar c) {
		mTitleText.setText(getContext().getString(R.string.dateSliderTitle) + ": "
				+ String.format(titleFormat, c, c, c));
	}
	
}
