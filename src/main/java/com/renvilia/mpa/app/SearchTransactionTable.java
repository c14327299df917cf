/*
 * Builds the searchable list of stored transactions for several search pages and, when a row is
 * tapped, either opens the list of one task's transactions or sends a search request for that row
 * and picks the next page from the reply. The constructor calls loadPage, which chooses one of
 * four loaders from the current page and MainActivity.strDuplicateTaskID. Each loader reads the
 * 'transid' column of every database row from the last row back to the first, splits it on '#',
 * and returns 'ID#amount#date#type' strings that are kept in strAllData. Three loaders fold
 * records that share a task ID and note them in duplicateTaskID, which the click handler checks.
 * sendGetInfoRQ fills the shared bean through setBean, runs the post on a background thread and
 * hands the result to _showInUI on the thread that started it.
 */
package com.renvilia.mpa.app;

import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.net.ConnectNetwork_Post;
import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.TrackData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Page constants such as SEARCH_VOID_PAGE are used unqualified here and come from the Constants
 * interface.
 */
public class SearchTransactionTable implements Constants {

	/**
	 * Owning activity, used for view lookups, cursor management, screen size, the progress display
	 * and page redraws.
	 */
	private MainActivity mainactivity;
	ListView searchTable;
	EditText txtSearchById;
	SimpleAdapter mSchedule;
	/**
	 * Transaction IDs in the same order as strAllData, one per list row.
	 */
	String allTransId[] = null;
	/**
	 * Rows behind the list, each 'ID#amount#date#type', in the order the chosen loader returned
	 * them; selectedRowId indexes into this array.
	 */
	String strAllData[] = null;
	/**
	 * Entries of 'transactionID#taskID', added when a loader folds a record into an earlier one of
	 * the same task; the click handler scans them for the tapped ID.
	 */
	Vector duplicateTaskID = null;
	/**
	 * Index of the tapped row in the unfiltered strAllData, read later by setBean and demoMode.
	 */
	int selectedRowId = 0;
	int lastSearchId = -1;

	/**
	 * The views are looked up during construction, so the activity's current layout needs to hold
	 * searchList, txtSearch, demoRow and demomode when this runs.
	 */
	public SearchTransactionTable(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		duplicateTaskID = new Vector();
		loadPage();
	}

	/**
	 * Any exception, including the null array a failed loader returns, is only logged, and the
	 * list stays as far as setup got.
	 */
	public void loadPage() {
		try {
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				TextView demomode = (TextView) mainactivity
						.findViewById(R.id.demomode);
				// Outside demo mode the banner shows only while a task ID is selected, that is,
				// while this table lists one task's transactions.
				if (!MainActivity.strDuplicateTaskID.equals("")) {
					TableRow demoRow = (TableRow) mainactivity
							.findViewById(R.id.demoRow);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);

					mainactivity.getScreeHeight();
					// A fill-parent row with a bottom margin of the screen height minus 20 leaves
					// a strip about 20 pixels high at the top when the parent spans the screen.
					param.setMargins(0, 0, 0, mainactivity.getScreeHeight()
							- 20);
					demoRow.setLayoutParams(param);

					demoRow.setGravity(Gravity.CENTER);

					demomode.setTextSize(20);
					demomode.setText("Partially authorised trasactions");

				} else {
					demomode.setVisibility(View.INVISIBLE);
				}

			} else {

				// In demo mode the row is always placed this way and its text is left as the
				// layout set it.
				TableRow demoRow = (TableRow) mainactivity
						.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0, mainactivity.getScreeHeight() - 20);
				demoRow.setLayoutParams(param);

				demoRow.setGravity(Gravity.CENTER);

			}

			txtSearchById = (EditText) mainactivity.findViewById(R.id.txtSearch);
			int screenHeight = mainactivity.getScreeHeight();
			// Only an 800-pixel-high screen gets explicit placement: 70 left and 75 top with a
			// fixed height of 40 at medium density, otherwise 73 top with wrapped height. Other
			// heights keep the layout's values.
			if (screenHeight == 800) {
				if (MainActivity.DEVICE_DENSITY == DisplayMetrics.DENSITY_MEDIUM) {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 40);
					param.setMargins(70, 75, 0, 0);
					txtSearchById.setLayoutParams(param);
				} else {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.setMargins(70, 73, 0, 0);
					txtSearchById.setLayoutParams(param);
				}

			}

			txtSearchById.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}

				// mSchedule is assigned further down in this method, so this watcher relies on
				// loadPage having finished before any text is typed.
				public void afterTextChanged(Editable s) {
					mSchedule.getFilter().filter(s);
				}
			});

			// A non-empty strDuplicateTaskID overrides the page choice, and only that task's
			// records are listed.
			if (MainActivity.strDuplicateTaskID.equals("")) {
				if (MainActivity.getCurrentPage() == SEARCH_VOID_PAGE) {
					strAllData = getAllTransactionIDsWithDateNTypeFilterCurrentDate();
				} else if (MainActivity.getCurrentPage() == SEARCH_REFUND_PAGE) {
					strAllData = getAllTransactionIDsWithDateNTypeNoRefund();
				} else {
					strAllData = getAllTransactionIDsWithDateNType();

				}
			} else {
				strAllData = getAllTransactionIDsWithSameTaskId(MainActivity.strDuplicateTaskID);

			}
			// A loader returns null after its own failure; this length read then throws, and the
			// catch below logs it.
			allTransId = new String[strAllData.length];
			searchTable = (ListView) mainactivity.findViewById(R.id.searchList);
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < strAllData.length; i++) {
				// Every entry holds the four '#'-joined fields the loaders build, so indexes 0 to
				// 3 are present.
				String strSplitData[] = TrackData.split('#', strAllData[i]);
				allTransId[i] = strSplitData[0];
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", strSplitData[0]);
				map.put("Amount",
						"$"
								+ MainActivity
										.getAmount(strSplitData[1]));
				map.put("Date", strSplitData[2]);
				map.put("Type", strSplitData[3]);
				mylist.add(map);
			}

			mSchedule = new SimpleAdapter(mainactivity, mylist,
					R.layout.listrow,
					new String[] { "ID", "Amount", "Date", "Type" },
					new int[] { R.id.transId, R.id.transAmount,
							R.id.transDate, R.id.transType });

			/** Setting the adapter to the listView */
			searchTable.setAdapter(mSchedule);
			// A zero cache color hint is transparent, so the rows are not painted over with a
			// solid color while scrolling.
			searchTable.setCacheColorHint(0);
			searchTable.setTextFilterEnabled(true);
			searchTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					mainactivity.hideKeyboard(txtSearchById);
					// On the report page the list is view-only and a tap does nothing.
					if (MainActivity.getCurrentPage() == SHOW_REPORT_PAGE) {
						return;
					}

					// The position is in the list as filtered by the search box; strAllData is not.
					selectedRowId = mylist.indexOf(parent.getItemAtPosition(position));
					// Resetting the bean and strDuplicateTaskID first means only a match found
					// below sets a task ID for this tap.
					MainActivity.bean.setAll("");
					MainActivity.strDuplicateTaskID = "";

					String strSplitData[] = TrackData.split('#',
							strAllData[selectedRowId]);
					String selectedTransID = strSplitData[0];

					// A hit means the tapped ID is the entry a loader kept for a folded task; if
					// several entries match, the last one wins.
					for (int i = 0; i < duplicateTaskID.size(); i++) {
						String data[] = TrackData.split('#', duplicateTaskID
								.elementAt(i).toString());

						if (data[0].trim().equals(selectedTransID)) {
							MainActivity.strDuplicateTaskID = data[1];
						}
					}
					MainActivity.showLog("selectedTaskID ::"
							+ MainActivity.strDuplicateTaskID);

					// With no folded task, the single-task view is left if it is showing and the
					// row's details are requested. Otherwise the page switches to
					// SEARCH_DUPLICATE_TASKID, and a table built while strDuplicateTaskID is set
					// lists only that task's records.
					if (MainActivity.strDuplicateTaskID.equals("")) {
						if (MainActivity.getCurrentPage() == SEARCH_DUPLICATE_TASKID) {
							MainActivity
									.setCurrentPage(MainActivity.getPreviousPage());
						}
						sendGetInfoRQ();
					} else {
						MainActivity.setCurrentPage(SEARCH_DUPLICATE_TASKID);
						mainactivity.setViewToDisplayablePage();
					}

				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load SearchTransactionTable ::"
					+ e.getMessage());
		}

	}

	/* returns ID#amount#date#type records, read from the last row back */
	public String[] getAllTransactionIDsWithDateNType() {

		// Each stored record must split into at least six fields: 0 transaction ID, 1 task ID, 3
		// amount, 4 date, 5 type; field 2 is not copied. Returns null if anything throws.
		String arrTransRecs[] = null;
		try {
			// Task ID of the last non-REFUND record seen. REFUND records neither change it nor
			// break a run of the same task.
			String lastTaskID = "";
			MainActivity.mDbTransIDsInfo.open();
			Cursor c = MainActivity
					.mDbTransIDsInfo.fetchAllRecords();
			// Get all transaction records from the database
			mainactivity.startManagingCursor(c);
			int noOfTransRec = c.getCount();
			Vector vecArrRecs = new Vector();

			if (noOfTransRec > 0) {

				// index is only logged; lastIndex is the position of the previous non-REFUND entry
				// in vecArrRecs.
				int index = 0;
				int lastIndex = 0;
				if (c.moveToLast()) {

					do {
						String transrec = c
								.getString(c
										.getColumnIndex("transid"));
						String temp[] = TrackData.split('#', transrec);
						MainActivity.showLog("TaksID --->" + temp[1]
								+ " Transaction ID ::" + temp[0] + " index ::"
								+ index + " Type ::" + temp[5]);

						//Remove duplicates for Return.The First Transaction is be selected
						if (!temp[5].equals("REFUND")) {
							// lastIndex is the entry of the previous non-REFUND record. When this
							// record has the same task ID, that entry is replaced by this one at
							// the end. For rows read 9, 8, 7 with task IDs A, A, B, the list ends
							// as 8, 7.
							if (temp[1].trim().equals(lastTaskID)) {
								index--;
								// Removing and re-appending moves the kept entry to the end, so a
								// REFUND read in between ends up before it. Rows 9 A, 8 REFUND, 7
								// A give 8, 7.
								vecArrRecs.removeElementAt(lastIndex);
								vecArrRecs.addElement(temp[0] + "#" + temp[3]
										+ "#" + temp[4] + "#" + temp[5]);
								// Only the ID that stays in the list is recorded with its task ID,
								// so tapping that row opens the whole task.
								duplicateTaskID.addElement(temp[0] + "#"
										+ temp[1]);
							} else {
								vecArrRecs.addElement(temp[0] + "#" + temp[3]
										+ "#" + temp[4] + "#" + temp[5]);
							}
							lastTaskID = temp[1].trim();
							// This is set after either branch, so three same-task rows read in a
							// row collapse to the last one read.
							lastIndex = vecArrRecs.size() - 1;
						} else {
							vecArrRecs.addElement(temp[0] + "#" + temp[3] + "#"
									+ temp[4] + "#" + temp[5]);
						}
						index++;

					} while (c.moveToPrevious());

				}
			}
			mainactivity.stopManagingCursor(c);
			c.close();
			MainActivity.mDbTransIDsInfo.close();
			arrTransRecs = new String[vecArrRecs.size()];
			for (int i = 0; i < arrTransRecs.length; i++) {
				arrTransRecs[i] = (String) vecArrRecs.elementAt(i);

			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in getAllTransactionIDsWithDateNType ::"
					+ e.toString());

		}
		return arrTransRecs;

	}

	/*
	 * returns ID#amount#date#type records for the current date only
	 */
	public String[] getAllTransactionIDsWithDateNTypeFilterCurrentDate() {

		// Applies the same folding as getAllTransactionIDsWithDateNType, but only to records whose
		// seventh field, a time in milliseconds, falls on the current calendar date or later in
		// the default time zone. Records with six or fewer fields are skipped.
		String arrTransRecs[] = null;
		try {
			String lastTaskID = "";
			// One Calendar serves both the record time and the current time, so each date is read
			// right after its own setTime.
			Calendar calender = Calendar.getInstance();

			MainActivity.mDbTransIDsInfo.open();
			Cursor c = MainActivity
					.mDbTransIDsInfo.fetchAllRecords();
			// Get all transaction records from the database
			mainactivity.startManagingCursor(c);
			int noOfTransRec = c.getCount();
			Vector vecArrRecs = new Vector();

			if (noOfTransRec > 0) {

				int index = 0;
				int lastIndex = 0;
				if (c.moveToLast()) {

					do {
						String transrec = c
								.getString(c
										.getColumnIndex("transid"));
						String temp[] = TrackData.split('#', transrec);
						if (temp.length > 6) {
							// A non-numeric time makes parseLong throw, which ends the whole scan
							// in the catch and returns null.
							long trans_time_in_millis = Long
									.parseLong("" + temp[6]);
							calender.setTime(new Date(trans_time_in_millis));
							int TRANS_YEAR = calender.get(Calendar.YEAR);
							int TRANS_MONTH = calender.get(Calendar.MONTH) + 1;
							int TRANS_DATE = calender.get(Calendar.DATE);

							calender.setTime(new Date(System
									.currentTimeMillis()));
							int CURR_YEAR = calender.get(Calendar.YEAR);
							int CURR_MONTH = calender.get(Calendar.MONTH) + 1;
							int CURR_DATE = calender.get(Calendar.DATE);

							boolean notCurrentDate = false;

							// Compares year, then month, then day. Only an earlier date sets the
							// flag, so a record stamped later today or on a future date is kept.
							if (TRANS_YEAR < CURR_YEAR) {
								notCurrentDate = true;
							}

							else if (TRANS_YEAR == CURR_YEAR) {
								if (TRANS_MONTH < CURR_MONTH) {
									notCurrentDate = true;
								}

								else if (TRANS_MONTH == CURR_MONTH) {
									if (TRANS_DATE < CURR_DATE) {
										notCurrentDate = true;
									}
								}
							}

							if (!notCurrentDate) {

								MainActivity.showLog("TaksID --->" + temp[1]
										+ " Transaction ID ::" + temp[0]
										+ " index ::" + index);

								// Remove duplicates for Return.The First
								// Transaction is be selected
								if (!temp[5].equals("REFUND")) {
									// Folding uses lastIndex as in the unfiltered loader. Records
									// from earlier dates are skipped entirely, so they neither
									// join nor break a run of the same task.
									if (temp[1].trim().equals(lastTaskID)) {
										index--;
										vecArrRecs.removeElementAt(lastIndex);
										vecArrRecs.addElement(temp[0] + "#"
												+ temp[3] + "#" + temp[4] + "#"
												+ temp[5]);
										duplicateTaskID.addElement(temp[0]
												+ "#" + temp[1]);
									} else {
										vecArrRecs.addElement(temp[0] + "#"
												+ temp[3] + "#" + temp[4] + "#"
												+ temp[5]);
									}
									lastTaskID = temp[1].trim();
									lastIndex = vecArrRecs.size() - 1;
								} else {
									vecArrRecs.addElement(temp[0] + "#"
											+ temp[3] + "#" + temp[4] + "#"
											+ temp[5]);
								}

								index++;
							}
						}
					} while (c.moveToPrevious());

				}
			}
			mainactivity.stopManagingCursor(c);
			c.close();
			MainActivity.mDbTransIDsInfo.close();
			arrTransRecs = new String[vecArrRecs.size()];
			for (int i = 0; i < arrTransRecs.length; i++) {
				arrTransRecs[i] = (String) vecArrRecs.elementAt(i);

			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity
					.showLog("Error in getAllTransactionIDsWithDateNTypeFilterCurrentDate ::"
							+ e.toString());

		}
		return arrTransRecs;

	}

	/* returns ID#amount#date#type records, leaving out REFUND records */
	public String[] getAllTransactionIDsWithDateNTypeNoRefund() {

		// REFUND records are dropped before any folding, so every entry in vecArrRecs is
		// non-REFUND.
		String arrTransRecs[] = null;
		try {
			String lastTaskID = "";
			MainActivity.mDbTransIDsInfo.open();
			Cursor c = MainActivity
					.mDbTransIDsInfo.fetchAllRecords();
			// Get all transaction records from the database
			mainactivity.startManagingCursor(c);
			int noOfTransRec = c.getCount();
			Vector vecArrRecs = new Vector();

			if (noOfTransRec > 0) {
				// index always equals vecArrRecs.size(). Both grow by one for a new task, and a
				// fold decrements, removes, re-adds and then increments.
				int index = 0;
				if (c.moveToLast()) {
					do {
						String transrec = c
								.getString(c
										.getColumnIndex("transid"));
						String temp[] = TrackData.split('#', transrec);
						if (!temp[5].equals("REFUND")) {

							MainActivity.showLog("TaksID --->" + temp[1]
									+ " Transaction ID ::" + temp[0]
									+ " index ::" + index);
							if (temp[1].trim().equals(lastTaskID)) {

								index--;
								// After the decrement, index is the last position, so the previous
								// entry of the same task is replaced, as lastIndex does in the
								// other loaders.
								vecArrRecs.removeElementAt(index);
								vecArrRecs.addElement(temp[0] + "#" + temp[3]
										+ "#" + temp[4] + "#" + temp[5]);
								duplicateTaskID.addElement(temp[0] + "#"
										+ temp[1]);

							} else {
								vecArrRecs.addElement(temp[0] + "#" + temp[3]
										+ "#" + temp[4] + "#" + temp[5]);
							}
							lastTaskID = temp[1].trim();
							index++;
						}
					} while (c.moveToPrevious());

				}
			}
			mainactivity.stopManagingCursor(c);
			c.close();
			MainActivity.mDbTransIDsInfo.close();
			arrTransRecs = new String[vecArrRecs.size()];
			for (int i = 0; i < arrTransRecs.length; i++) {
				arrTransRecs[i] = (String) vecArrRecs.elementAt(i);

			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity
					.showLog("Error in getAllTransactionIDsWithDateNTypeNoRefund ::"
							+ e.toString());

		}
		return arrTransRecs;

	}

	/* returns the non-REFUND ID#amount#date#type records of the given task ID */
	public String[] getAllTransactionIDsWithSameTaskId(String taskID) {

		// Keeps every non-REFUND record whose trimmed task ID equals taskID, without folding, in
		// last-to-first row order; taskID itself is compared untrimmed.
		String arrTransRecs[] = null;
		try {
			String lastTaskID = taskID;
			MainActivity.mDbTransIDsInfo.open();
			Cursor c = MainActivity
					.mDbTransIDsInfo.fetchAllRecords();
			// Get all transaction records from the database
			mainactivity.startManagingCursor(c);
			int noOfTransRec = c.getCount();
			Vector vecArrRecs = new Vector();

			if (noOfTransRec > 0) {
				int index = 0;
				if (c.moveToLast()) {
					do {
						String transrec = c
								.getString(c
										.getColumnIndex("transid"));
						String temp[] = TrackData.split('#', transrec);
						MainActivity.showLog("is TaksID --->" + temp[1] + " == "
								+ lastTaskID);

						if (!temp[5].equals("REFUND")) {
							if (temp[1].trim().equals(lastTaskID)) {
								vecArrRecs.addElement(temp[0] + "#" + temp[3]
										+ "#" + temp[4] + "#" + temp[5]);
							}
						}

						index++;

					} while (c.moveToPrevious());

				}
			}
			mainactivity.stopManagingCursor(c);
			c.close();
			MainActivity.mDbTransIDsInfo.close();
			arrTransRecs = new String[vecArrRecs.size()];
			for (int i = 0; i < arrTransRecs.length; i++) {
				arrTransRecs[i] = (String) vecArrRecs.elementAt(i);

			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity
					.showLog("Error in getAllTransactionIDsWithDateNTypeNoRefund ::"
							+ e.toString());

		}
		return arrTransRecs;

	}

	/**
	 * Expects 'month/day/year hours:minutes' and returns 'Mon day, HH:MM', dropping the year.
	 * Input with no '/' or no ':' gives an empty string. The month part must be 1 to 12, or the
	 * array lookup throws; for example, 3 maps to 'Mar'.
	 */
	public String getDateInFormat(String date) {

		String formatedDate = "";
		String month[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
				"Aug", "Sep", "Oct", "Nov", "Dec" };

		if (date.indexOf("/") != -1 && date.indexOf(":") != -1) {
			String strMonth = month[Integer.parseInt(date.substring(0,
					date.indexOf("/"))) - 1];

			String strDate = strMonth
					+ " "
					+ date.substring(date.indexOf("/") + 1,
							date.lastIndexOf('/'));

			String strTime = date.substring(date.lastIndexOf(' ') + 1);

			// Pads a one-digit minute part, so 9:5 becomes 9:05.
			if (strTime.substring(strTime.indexOf(":") + 1, strTime.length())
					.length() == 1) {
				String strTemp = strTime.substring(strTime.indexOf(":") + 1,
						strTime.length());
				strTime = strTime.substring(0, strTime.indexOf(":") + 1) + "0"
						+ strTemp;
			}
			// Then pads a one-digit hour, so 9:05 becomes 09:05.
			if (strTime.substring(0, strTime.indexOf(":")).length() == 1) {
				strTime = "0" + strTime;
			}
			formatedDate = strDate + ", " + strTime;
		}
		return formatedDate;
	}

	/**
	 * Copies the tapped row into shared state. Its ID becomes both the bean's transaction ID and
	 * original transaction ID, and its date and type go to MainActivity statics. The bean's
	 * transaction type comes from CURR_SELECTED_TRANSACTION_TYPE, not from the row type written to
	 * NEW_CURR_SELECTED_TRANSACTION_TYPE. selectedRowId must already be set by the click handler.
	 */
	public void setBean() {
		String strSplitData[] = TrackData.split('#',
				strAllData[selectedRowId]);

		MainActivity.bean.setRb_renviLiaTransID(strSplitData[0]);
		MainActivity.strSelectedRowDate = strSplitData[2];
		MainActivity.selectedTransType = strSplitData[3];
		MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE = strSplitData[3];
		MainActivity.bean
				.setRb_transactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
		MainActivity.bean.setRb_originalTransID(MainActivity.bean
				.getRb_renviLiaTransID());
	}

	/**
	 * Always returns true, so sendGetInfoRQ never skips the request.
	 */
	private boolean isValid() {

		return true;
	}

	/**
	 * setBean runs on the calling thread before the background thread starts, so the bean holds
	 * the selected row before the request is built. The Handler is created with no Looper argument
	 * and binds to the calling thread, the UI thread for a list tap, so _showInUI runs there after
	 * _doInBackgroundPost returns. The same ConnectNetwork_Post object carries the result between
	 * the two threads.
	 */
	public void sendGetInfoRQ() {
		try {
			if (isValid()) {
				setBean();
				final ConnectNetwork_Post load = new ConnectNetwork_Post();
				String message = mainactivity.getResources()
						.getText(R.string.conn_msg1).toString();
				mainactivity.startProgress(message);

				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						_showInUI(load);

					}
				};

				Thread bggThread = new Thread() {
					public void run() {
						_doInBackgroundPost(load);
						uiThreadCallback.post(runInUIThread);
					}
				};
				bggThread.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in cmdGetInfo()::" + e.toString());
		}

	} // end of sendGetInfoRQ()

	/**
	 * Runs on the background thread and posts the body from MainActivity.postData to
	 * MainActivity.BASEURL.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL,
				MainActivity.postData.createTransactionSearchRequest());
	} // end of _doInBackgroundPost()

	/**
	 * In demo mode the network result is replaced by demoMode's reply before any check. A reply
	 * whose connection ID differs from MainActivity.currentConnection_ID is dropped with no page
	 * change or redraw. Otherwise the bean's response code, read after parsing, picks the page:
	 * '0000' leads to the detail page for the search type in use, any other code to its
	 * unsuccessful page. No data at all leads to LOGIN_USUCCESSFUL_PAGE with load's error message.
	 */
	public void _showInUI(ConnectNetwork_Post load) {

		try {
			byte[] data = load.getData();

			if (MainActivity.MODE == MainActivity.DEMO_MODE) {
				data = demoMode(data);
			}

			if (data != null) {
				if (MainActivity.currentConnection_ID != load.getConnection_ID()) {
					return;
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				Parser parser = new Parser();

				parser.parse(bais);

				// Pages other than the three search pages fall through to the generic error page
				// here and to the generic detail page below.
				if (!MainActivity.bean.getRb_ResponceCode().equals("0000")) {
					if (MainActivity.getCurrentPage() == SEARCH_REPORTS_PAGE) {
						MainActivity.setCurrentPage(SEARCH_REPORT_UNSUCCESSFUL_PAGE);
					} else if (MainActivity.getCurrentPage() == SEARCH_VOID_PAGE) {
						MainActivity.setCurrentPage(SEARCH_VOID_UNSUCCESSFUL_PAGE);
					} else if (MainActivity.getCurrentPage() == SEARCH_REFUND_PAGE) {
						MainActivity.setCurrentPage(SEARCH_REFUND_UNSUCCESSFUL_PAGE);
					} else {
						MainActivity.setCurrentPage(TRANSACTION_DETAIL_ERROR_PAGE);
					}
					MainActivity.bean.getRb_confMessage();
				} else {
					if (MainActivity.getCurrentPage() == SEARCH_REPORTS_PAGE) {
						MainActivity
								.setCurrentPage(SEARCH_TRANSACTION_PAGE);
					} else if (MainActivity.getCurrentPage() == SEARCH_VOID_PAGE) {
						MainActivity
								.setCurrentPage(SEARCH_VOID_TRANSACTION_PAGE);
					} else if (MainActivity.getCurrentPage() == SEARCH_REFUND_PAGE) {
						MainActivity
								.setCurrentPage(SEARCH_REFUND_TRANSACTION_PAGE);
					} else {
						MainActivity.setCurrentPage(TRANSACTION_DETAIL_PAGE);
					}

				}

			} else {
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}

			// load is never null at this point, so every path that reaches here redraws.
			if (load != null) {
				mainactivity.setViewToDisplayablePage();
			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in SearchTransactionTable__showInUI::"
					+ e.toString());
		}
	} // end of showInUI()

	/**
	 * Builds a fixed approved search reply for the tapped row and ignores the data passed in. The
	 * bean's transaction ID fills both the reference and the transaction ID elements.
	 */
	public byte[] demoMode(byte[] data) {
		String selectedString = strAllData[selectedRowId];
		String strActualString[] = TrackData.split('#', selectedString);

		String cardNo = MainActivity.bean.getRb_CCNumber();
		String type = MainActivity.bean.getRb_CCNumber();
		if (cardNo != null && !cardNo.equals("")) {

			// Keeps the last four characters of the card number; a null or empty number gives
			// '1111', and a number shorter than four characters throws into _showInUI's catch.
			cardNo = cardNo.substring(cardNo.length() - 4, cardNo.length());

		} else {
			cardNo = "1111";
		}

		if (type != null && !type.equals("")) {
			String strCardType[] = CreditCard.getCardType(type);
			type = strCardType[1];

		}

		// The row's amount field is parsed as a float and multiplied by 100, so '12.5' gives the
		// string '1250.0'.
		String amountInCents = ""
				+ (Float.parseFloat(strActualString[1].substring(0,
						strActualString[1].length())) * 100);

		data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><SearchTransactionRS><Status><Code>0000</Code><Message>APPROVED</Message><Auth_Code>TAS207</Auth_Code><Reference_Number>"
				+ MainActivity.bean.getRb_renviLiaTransID()
				+ "</Reference_Number><Host_Ref_Number>105402502736</Host_Ref_Number></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Product_Code>IFX_CPASS</Product_Code><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>IFXTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>AUTH</SubServiceCode><Type>SETTLE</Type><Requested_Amount>"
				+ amountInCents
				+ "</Requested_Amount><Amount>"
				+ amountInCents
				+ "</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Time_Stamp>"
				+ MainActivity.postData.getDateTime()
				+ "</Time_Stamp><Transaction_ID>"
				+ MainActivity.bean.getRb_renviLiaTransID()
				+ "</Transaction_ID><External_Ref_Number>28519140</External_Ref_Number><Promo_Code/><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>532481</Task_ID><Host_Ref_Number>TAS207</Host_Ref_Number><Tip>0</Tip><Status>APPROVED</Status><Card_Info><Type>V</Type><Number>************"
				+ cardNo
				+ "</Number><ExpirationDate>201103</ExpirationDate><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder><BillPay_Mode/></Card_Info><From_Account><Number/><RoutingNumber/></From_Account><Products Invoice=\"\"><Product><Name/><Code/></Product></Products></Transaction_Info></SearchTransactionRS></TransNox_API_Interface></InfoNox_Interface>")
				.getBytes();

		return data;

	}

}
