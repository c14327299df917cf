package com.renvilia.mpa.ui;

import java.util.Calendar;

import android.content.Context;

/**
 * Picks month and year (the card expiry).
 */
public class MonthYearDateSlider extends DateSlider {
	
	public MonthYearDateSlider(Context context, OnDateSetListener l, Calendar calendar) {
		super(context, l, calendar, false, "%tY %tB");
	}
	
}
