/*
 * Lets the user pick a cutoff date, then deletes every stored transaction dated on or before it,
 * together with signature images whose transaction ID matches. The selected year, month and day
 * fields start at today and can be replaced through setSelectedDate. purgeTransactions splits each
 * transaction record on '#' and reads a millisecond timestamp from the seventh field. For each
 * transaction it deletes, it calls purgeSignatureTransaction with the first field. The delete
 * button shows the success page only when at least one record was removed.
 */
package com.renvilia.mpa.app;

import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.database.DbAdapter;
import com.renvilia.mpa.utils.TrackData;

import java.util.Calendar;
import java.util.Date;

public class CleanDatabase implements Constants{
	private MainActivity mainactivity;
	int selectedYear, selectedMonth, selectedDay;
	Button purgeDate;
	Button btnShowRecords, btnDeleteRecords;

	public CleanDatabase(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
	}

	public void loadPage() {
		try {
			// Same demo handling as the other pages: the label is hidden outside demo mode, and in
			// demo mode the row is pinned to a strip at the top.
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				TextView demoLabel = (TextView) mainactivity.findViewById(R.id.demomode);
				demoLabel.setVisibility(View.INVISIBLE);
			} else {
				TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0,
						(mainactivity.getScreeHeight() - 20));
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}

			purgeDate = (Button) mainactivity.findViewById(R.id.dbcleanupbtnDate);
			final Calendar c = Calendar.getInstance();
			selectedYear = c.get(Calendar.YEAR);
			// The month is kept 1-based (January is 1) both here and in purgeTransactions, so the
			// two sides of the comparison agree.
			selectedMonth = c.get(Calendar.MONTH) + 1; // BY DEFAULT IT STARTS FROM
														// '0' PER POSITION
			selectedDay = c.get(Calendar.DAY_OF_MONTH);
			purgeDate.setTextColor(Color.BLACK);
			// Shows the day of month, the full month name and the four-digit year in the default
			// locale.
			purgeDate.setText(String.format("%te %tB %tY", c, c, c));
			purgeDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainactivity.showDefaultCalendar(purgeDate);
				}
			});

			btnShowRecords = (Button) mainactivity.findViewById(R.id.btnShowRecords);
			btnShowRecords.setTextColor(Color.BLACK);
			btnShowRecords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.setCurrentPage(SHOW_REPORT_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
			btnDeleteRecords = (Button) mainactivity.findViewById(R.id.btnDeleteRecords);
			btnDeleteRecords.setTextColor(Color.BLACK);

			btnDeleteRecords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A false result means no record was deleted, including when an error stopped
					// the purge before its first deletion.
					if (purgeTransactions(MainActivity.mDbTransIDsInfo,	selectedDay, selectedMonth, selectedYear)) {
						MainActivity.setCurrentPage(CLEAN_DATABASE_SUCCESSFUL_PAGE);
						mainactivity.setViewToDisplayablePage();
					} 
					else {
						MainActivity.setCurrentPage(CLEAN_DATABASE_UNSUCESSFUL_PAGE);
						mainactivity.setViewToDisplayablePage();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load CleanDatabase ::"
					+ e.getMessage());
		}
	}

	/**
	 * The month must be 1-based to match the comparison in purgeTransactions. The values are
	 * stored without any range check.
	 */
	public void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	/**
	 * Returns true once any transaction record has been deleted. An exception is logged, and
	 * whatever flag value was reached before it is returned.
	 */
	public boolean purgeTransactions(DbAdapter adapter, int date, int month, int year) {
		boolean isTransPurge = false;
		try {
			Calendar calender = Calendar.getInstance();
			adapter.open();
			Cursor c = adapter.fetchAllRecords();
			int noOfTransIDRec = c.getCount();
			String[] ss = new String[noOfTransIDRec];
			if (noOfTransIDRec > 0 && c.moveToFirst()) {
				do {
					String transRec = c.getString(c.getColumnIndex("transid"));
					String id = c.getString(c.getColumnIndex("_id"));
					String[] transFields = TrackData.split('#', transRec);
					// Records with fewer than seven fields are kept untouched.
					if (transFields.length > 6) {
						long trans_time_in_millis = Long.parseLong(""	+ transFields[6]);
						calender.setTime(new Date(trans_time_in_millis));
						int TRANS_YEAR = calender.get(Calendar.YEAR);
						int TRANS_MONTH = (calender.get(Calendar.MONTH) + 1);
						int TRANS_DATE = calender.get(Calendar.DATE);
						final int INPUT_YEAR, INPUT_MONTH, INPUT_DATE;
						INPUT_YEAR = year;
						INPUT_MONTH = month;
						INPUT_DATE = date;
						// Compares year, then month, then day, so the cutoff day itself is
						// included. With a cutoff of day 10 of month 4, a record from day 10 of
						// month 4 is deleted, one from day 11 is kept, and one from month 3 of the
						// same year is deleted.
						if (TRANS_YEAR < INPUT_YEAR) {
							isTransPurge = true;
							adapter.deleteRecord(new Long(id).longValue());
							// Field 0 is the transaction ID used to find the matching signature
							// rows.
							purgeSignatureTransaction(transFields[0]);
						} else if (TRANS_YEAR == INPUT_YEAR) {
							if (TRANS_MONTH < INPUT_MONTH) {
								isTransPurge = true;
								adapter.deleteRecord(new Long(id).longValue());
								purgeSignatureTransaction(transFields[0]);
							} else if (TRANS_MONTH == INPUT_MONTH) {
								if (TRANS_DATE <= INPUT_DATE) {
									isTransPurge = true;
									adapter.deleteRecord(new Long(id).longValue());
									purgeSignatureTransaction(transFields[0]);
								}
							}
						}
					}
				} while (c.moveToNext());

			}
			c.close();
			adapter.close();
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in purgeTransactions ::"+ e.toString());
		}
		return isTransPurge;
	}

	/**
	 * Walks every signature row from last to first and deletes those whose trimmed _transid equals
	 * transID, ignoring case. It opens and closes the image adapter on each call, so this happens
	 * once per deleted transaction. Errors are only logged.
	 */
	public void purgeSignatureTransaction(String transID) {
		try {
			MainActivity.mDbImageAdapter.open();
			Cursor c = MainActivity.mDbImageAdapter.fetchAllRecords();
			int noOfTransIDRec = c.getCount();
			MainActivity.showLog("noOfSignatureRec ::" + noOfTransIDRec);
			if (noOfTransIDRec > 0 && c.moveToLast()) {
				do {
					String currentTransId = c.getString(c
							.getColumnIndex("_transid"));
					String id = c.getString(c
							.getColumnIndex("_id"));
					MainActivity.showLog("_Id ::" + id);
					MainActivity.showLog("currentTransId ::" + currentTransId	+ " match with transid ::" + transID);
					if (currentTransId.trim().equalsIgnoreCase(transID))
						MainActivity.mDbImageAdapter.deleteRecord(new Long(id)
								.longValue());
				} while (c.moveToPrevious());
			}
			c.close();
			MainActivity.mDbImageAdapter.close();
		} catch (Exception e) {
			MainActivity.showLog("Error in purgeSignatureTransaction ::"
					+ e.toString());
		}
	}
}
