package com.renvilia.mpa.ui;

import java.util.Calendar;

import android.content.Context;

/**
 * Picks day, month and year (the clean-database cut-off date).
 */
public class DefaultDateSlider extends DateSlider {
	
	public DefaultDateSlider(Context context, OnDateSetListener l, Calendar calendar) {
		super(context, l, calendar, true, "%te %tB %tY");
	}
	
}
