/*
 * Runs the screen where an operator confirms an amount and picks a receipt type and e-mail address
 * before a void, refund, report or reprint request is sent. loadPage wires the widgets for
 * whichever page MainActivity reports as current. The proceed button runs isValid, copies the
 * input into the shared MainActivity.bean through setBean, then posts a request on a background
 * thread and hands the reply to _showInUI back on the thread that built the Handler. _showInUI
 * parses the reply, flags the stored external ID, picks the next page and may chain sendEmailRQ.
 * In demo mode, demoMode substitutes canned XML and setEmailCopy builds the receipt texts.
 */
package com.renvilia.mpa.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.net.ConnectNetwork_Post;
import com.renvilia.mpa.utils.TrackData;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.ByteArrayInputStream;
import java.util.Random;

/**
 * Keeps little state of its own beyond widget references and two demo values. Most decisions read
 * MainActivity's static current page, bean, mode and gateway flags, so those must be set before
 * construction and stay consistent while a request is in flight.
 */
public class EnterEmail implements Constants {
	/**
	 * Receipt-type spinner. Its selected position decides whether the e-mail is validated and sent
	 * (position 2 skips both) and whether printing is turned off (position 0).
	 */
	Spinner ddbEmail;
	TextView lblTitle, lblAmount;
	EditText txtAmount, mailField;
	Button btnProcess;
	/**
	 * Adapter over R.array.Receipt_Array1, built in loadPage. Its row layout depends on the value
	 * getScreeHeight returns.
	 */
	ArrayAdapter<CharSequence> ReceiptArray = null;
	private MainActivity mainactivity;
	/**
	 * Original refund amount as a raw string. It is captured in loadPage only on the refund page
	 * and stays "0" otherwise. demoMode and setEmailCopy compare the entered amount against it to
	 * choose full or partial refund output.
	 */
	String refundActualAmount = "0";
	/**
	 * Random demo transaction number. It is set only in demoMode's REFUND branch and read again by
	 * setEmailCopy's partial-refund receipts. demoMode must therefore run before setEmailCopy for
	 * the same reply, or the receipts carry 0 or a number left over from an earlier call.
	 */
	int transID = 0;

	/**
	 * Builds the page at once. The activity's layout must already be inflated, because loadPage
	 * finds every widget with findViewById.
	 */
	public EnterEmail(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
	}

	/**
	 * Looks up widgets, installs listeners, then fills the title and amount for the current page.
	 * Any exception, such as a missing view or an unparsable amount, is caught and logged, and the
	 * screen is left wired only up to that point.
	 */
	public void loadPage() {
		try {
			// Outside demo mode the demo label is only hidden. In demo mode the demo row is
			// resized instead and the label stays as laid out.
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				((TextView) (mainactivity.findViewById(R.id.demomode)))
						.setVisibility(View.INVISIBLE);
			}else{
				TableRow demoRow= (TableRow)mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();

				// Gives the fill-parent row a bottom margin of getScreeHeight() minus 20, so only
				// about a 20-pixel band stays at its top. For example, a value of 800 gives a
				// margin of 780.
				param.setMargins(0, 0, 0, mainactivity.getScreeHeight()-20);
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}
			// These views are kept in fields because the page-specific setup below, setBean,
			// isValid and the demo builders all read or change them later.
			lblTitle = ((TextView) (mainactivity.findViewById(R.id.lblTitle)));
			lblAmount = ((TextView) (mainactivity
					.findViewById(R.id.lblAmount)));

			txtAmount = ((EditText) (mainactivity.findViewById(R.id.txtAmount)));

			mailField = (EditText) mainactivity.findViewById(R.id.email);
			// Local only: the page-specific setup below hides this message for the refund and void
			// pages.
			TextView lblEmailConfiguredMsg=(TextView) mainactivity.findViewById(R.id.txtEmailConfiguredMsg);
			
			// When the keyboard's Next action fires, focus moves to the e-mail field and true is
			// returned so the event is consumed. Any other action returns false and gets default
			// handling.
			txtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean done = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						mailField.requestFocus();
						done = true;
					}
					return done;
				}
			});

			// Returns false for every action, so editor actions on the e-mail field are left
			// entirely to the platform's default handling.
			mailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					return false;
				}
			});

			final Button addressbook = (Button) mainactivity
					.findViewById(R.id.btnAddressbook);
			addressbook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_PICK on the contacts content URI opens the system contact picker. Its
					// result, with request code 0, goes to the activity's onActivityResult, not to
					// this class.
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					mainactivity.startActivityForResult(intent, 0);
				}

			});
			// Only the exact version string "1.0" removes the address-book button. GONE also frees
			// its space in the layout.
			if (MainActivity.VERSION_NO.equals("1.0")) {
				addressbook.setVisibility(View.GONE);
			}

			// With dummy data on, the field starts filled, so e-mail validation can pass without
			// typing.
			if (MainActivity.SET_DUMMY_DATA) {
				mailField.setText("demo.user@mail.example");
			}

			ddbEmail = (Spinner) mainactivity.findViewById(R.id.receiptType);
			// Only a height of exactly 1280 uses the app's my_spinner_text row layout. Every other
			// value uses the platform's simple_spinner_item. Both choices share the same entries
			// and the same dropdown layout.
			if (mainactivity.getScreeHeight() == 1280) {
				ReceiptArray = ArrayAdapter
						.createFromResource(
								mainactivity,
								R.array.Receipt_Array1,
								R.layout.my_spinner_text);
			} else {
				ReceiptArray = ArrayAdapter
						.createFromResource(mainactivity,
								R.array.Receipt_Array1,
								android.R.layout.simple_spinner_item);
			}
			ReceiptArray
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddbEmail.setAdapter(ReceiptArray);

			// A Spinner reports its initial selection through onItemSelected after layout, so the
			// e-mail field's enabled state is brought in line with the default entry as well as
			// with later picks.
			ddbEmail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedPosition, long id) {
					((TextView) view).setTextColor(Color.BLACK);
					// position 2 means no e-mail receipt is wanted
					if (selectedPosition == 2) {
						// Clearing the text as well as blocking focus means setBean later stores
						// an empty e-mail for this choice. The address-book button stops taking
						// clicks too.
						mailField.setFocusable(false);
						mailField.setFocusableInTouchMode(false);
						mailField.setText("");
						addressbook.setClickable(false);
					} else {
						// Re-enabling does not bring back text that an earlier switch to position
						// 2 cleared.
						mailField.setFocusable(true);
						mailField.setFocusableInTouchMode(true);
						addressbook.setClickable(true);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Wired but hidden just below. When shown and clicked, setBean runs first so the
			// signature page sees the entered data. Then each ENTER_EMAIL page is mapped to its
			// SIGNATURE page. Any other page stays current before the view refresh.
			Button btnSignature=(Button) mainactivity
					.findViewById(R.id.btnSignature);
			btnSignature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setBean();
					if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL) {
						MainActivity.setCurrentPage(VOID_SIGNATURE_PAGE);
					} else if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REFUND_SIGNATURE_PAGE);
					}else if (MainActivity.getCurrentPage() == REPORT_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REPORT_SIGNATURE_PAGE);
					}else if (MainActivity.getCurrentPage() == REPRINT_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REPRINT_SIGNATURE_PAGE);
					}
					mainactivity.setViewToDisplayablePage();
				}
			});
			btnSignature.setVisibility(View.INVISIBLE);

			btnProcess = (Button) mainactivity.findViewById(R.id.btnProceed);
			// Hides the soft keyboard for the e-mail field, then starts validation and sending.
			btnProcess.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainactivity.hideKeyboard(mailField);
					sendProcessPaymentRQ();
				}
			});
			// Page-specific setup. Refund prefills an editable amount, void shows a fixed red
			// total and report hides the amount widgets. Reprint keeps the layout defaults.
			if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
				// The field shows the formatted original, while refundActualAmount keeps the raw
				// bean string for the later full-versus-partial comparison.
				txtAmount.setText(MainActivity.getAmount(MainActivity.bean.getRb_amount()));
				refundActualAmount = MainActivity.bean.getRb_amount();
				lblTitle.setText("RETURN DETAILS");
				lblEmailConfiguredMsg.setVisibility(View.GONE);
			} else if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL) {
				txtAmount.setTextColor(Color.RED);
				txtAmount.setFocusable(false);
				// The void total is amount plus tip. For example, amount "12.50" and tip "2.00"
				// give 14.5, passed to getAmount as "14.5". An empty tip string counts as 0. The
				// field is not focusable, so the operator cannot change what is voided.
				float amount = Float.parseFloat(MainActivity.bean.getRb_amount());
				float tip = 0;
				if (!MainActivity.bean.getRb_Tips().equals("")) {
					tip = Float.parseFloat(MainActivity.bean.getRb_Tips());
				}
				float total = amount + tip;
				txtAmount.setText(MainActivity.getAmount("" + total));

				lblEmailConfiguredMsg.setVisibility(View.GONE);
			} else if (MainActivity.getCurrentPage() == REPORT_ENTER_EMAIL) {
				txtAmount.setVisibility(View.GONE);
				lblAmount.setVisibility(View.GONE);
				lblTitle.setText("REPORT DETAILS");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load EnterEmail ::" + e.getMessage());
		}
	}

	/**
	 * Copies screen input into MainActivity.bean and, for report and reprint, into MainActivity's
	 * static search fields. It must run after isValid and before a request is built. It is called
	 * from both the proceed path and the signature button. The receipt type stored is the text of
	 * the spinner's selected entry, not its position.
	 */
	public void setBean() {
		// Set for every page. Refund overrides it with "RETURN" below, and pages without a case
		// get only this assignment.
		MainActivity.bean.setRb_actualTransactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
		switch (MainActivity.getCurrentPage()) {
		case REFUND_ENTER_EMAIL: {
			// Stores the amount exactly as typed, for example "15", replacing the original in the
			// bean. refundActualAmount still holds the original for the demo comparisons.
			MainActivity.bean.setRb_amount(txtAmount.getText().toString());
			MainActivity.bean.setRb_transactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
			MainActivity.bean.setRb_actualTransactionType("RETURN");
			MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
			MainActivity.bean.setRb_email(mailField.getText().toString());
			break;
		}
		// The amount is not written back for a void because the field is read-only and shows
		// amount plus tip rather than the bean's amount.
		case VOID_ENTER_EMAIL: {
			MainActivity.bean.setRb_transactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
			MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
			MainActivity.bean.setRb_email(mailField.getText().toString());
			break;
		}
		case REPRINT_ENTER_EMAIL:
		case REPORT_ENTER_EMAIL: {
			// Reprint and report share this branch: card and transaction details are copied from
			// the bean into MainActivity search fields. setEmailCopy's report and reprint receipts
			// read searchAmount and searchTip from here.
			MainActivity.searchCardNo = MainActivity.bean.getRb_CCNumber();
			MainActivity.searchCardType = MainActivity.bean.getRb_cardType();
			// A "SALE" selection takes the transaction amount and every other type the plain
			// amount. _showInUI repeats the same choice when it records the transacted amount.
			if (MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE")) {
				MainActivity.searchAmount = MainActivity.bean.getRb_transactionAmount();
			} else {
				MainActivity.searchAmount = MainActivity.bean.getRb_amount();
			}
			MainActivity.searchTip = MainActivity.bean.getRb_Tips();
			MainActivity.searchTransDate = MainActivity.bean.getRb_Timestamp();
			MainActivity.searchAuthCode = MainActivity.bean.getRb_hostRefNumber();
			MainActivity.searchTransID = MainActivity.bean.getRb_renviLiaTransID();
			MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
			MainActivity.bean.setRb_email(mailField.getText().toString());
			break;
		}
		default:
		}
	}

	/**
	 * Returns true only when the refund amount check (refund page only) and the e-mail check
	 * (unless position 2 is selected) both pass. Each failure shows one alert focused on the
	 * offending field and returns false. Non-numeric amount text makes parseFloat throw
	 * NumberFormatException, which reaches the caller's catch block instead of an alert.
	 */
	private boolean isValid() {
		boolean result = false;
		if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
			// The upper bound is the bean's amount at call time. For example, with an original of
			// "20.00", entering "0" raises the amount error, "25" raises the return-amount error
			// and "15" passes. setBean overwrites the bean's amount with the entered value, so a
			// later call compares against that value instead.
			String strAmt = MainActivity.getAmount(MainActivity.bean.getRb_amount());
			if (txtAmount.getText().toString() == null
					|| txtAmount.getText().toString().equals("")
					|| Float.parseFloat(txtAmount.getText().toString()) <= 0) {
				MainActivity.showAlert(mainactivity, "Alert!",
						R.string.saleamount_amoutErrMsg, "OK", txtAmount);
			} else if (Float.parseFloat(txtAmount.getText().toString()) > Float
					.parseFloat(strAmt)) {
				MainActivity.showAlert(mainactivity, "Alert!",
						R.string.returnAmountErrMsg, "OK", txtAmount);
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		// The e-mail check runs only after the amount check passed, so at most one alert appears
		// per call.
		if (result) {
			// Position 2 skips validation entirely. Every other position hands the field text to
			// MainActivity.emailValidation, whose result alone decides.
			if (ddbEmail.getSelectedItemPosition() != 2) {
				if (!MainActivity.emailValidation(mailField.getText().toString())) {
					MainActivity.showAlert(mainactivity, "Alert!",
							R.string.saleamount_emailErrMsg, "OK", mailField);
					result = false;
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Validates, copies input with setBean, shows a progress message, runs _doInBackgroundPost on
	 * a new thread, then posts _showInUI through a Handler. If isValid fails, nothing after the
	 * alert happens. Exceptions thrown before the thread starts are caught and logged.
	 */
	public void sendProcessPaymentRQ() {
		try {
			if (isValid()) {
				setBean();
				// One load object is shared by both threads: the background thread fills it, and
				// _showInUI reads it after the post.
				final ConnectNetwork_Post load = new ConnectNetwork_Post();
				// The default text is overwritten on every path: void uses conn_msg5, refund uses
				// conn_msg6, and report and reprint use conn_msg7.
				String message = mainactivity.getResources()
						.getText(R.string.conn_msg1).toString();
				if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL) {
					message = mainactivity.getResources()
							.getText(R.string.conn_msg5).toString();
				} else if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
					message = mainactivity.getResources()
							.getText(R.string.conn_msg6).toString();
				} else {
					message = mainactivity.getResources()
							.getText(R.string.conn_msg7).toString();
				}
				mainactivity.startProgress(message);

				// A no-argument Handler binds to the calling thread's looper. For a button click
				// that is the main thread, so _showInUI can touch views.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						_showInUI(load);
					}
				};
				Thread bkgThread = new Thread() {
					public void run() {
						_doInBackgroundPost(load);
						// The post happens only after the request call returns, so _showInUI sees
						// a finished load object.
						uiThreadCallback.post(runInUIThread);
					}
				};
				bkgThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in sendProcessPaymentRQ()::" + e.toString());
		}
	}

	/**
	 * Runs off the main thread. Void and refund send createSaleRequest, and every other page sends
	 * createReprintRequest, both to BASEURL. The page is read when the thread runs, not when the
	 * button was pressed.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load) {
		if (((MainActivity.getCurrentPage() == VOID_ENTER_EMAIL))
				|| MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {

			load.start(MainActivity.BASEURL, MainActivity.postData.createSaleRequest());
		} else {
			load.start(MainActivity.BASEURL, MainActivity.postData.createReprintRequest());
		}
	}

	/**
	 * Runs on the main thread with the finished load. It reads the stored external ID for void and
	 * refund, swaps in demo data if needed, then either handles a reply (flag the ID, drop stale
	 * replies, parse, route by response code, maybe chain the e-mail) or handles no reply (queue a
	 * reversal, show the failure page). Exceptions are caught and logged, and the page then stays
	 * as it was.
	 */
	public void _showInUI(ConnectNetwork_Post load) {
		try {
			byte[] data = load.getData();
			boolean isEmailSending = false;
			String strCurrExID = "", rowId = "", strRecord = "";
			// Void and refund read the newest external-ID record before anything else, so it is
			// available both for flagging a reply and for a reversal. With an empty table,
			// strCurrExID stays "".
			if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL
					|| MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
				MainActivity.mDbExternalIDInfo.open();
				Cursor c = MainActivity.mDbExternalIDInfo.fetchAllRecords();
				if (c.moveToLast()) {
					rowId = c.getString(c
							.getColumnIndex("_id"));
					strRecord = c.getString(c
							.getColumnIndex("externalid"));
					// Only the first '#'-separated field is kept. For example, a record
					// "A17#false" yields "A17".
					strCurrExID = TrackData.split('#', strRecord)[0];
				}
				c.close();
				MainActivity.mDbExternalIDInfo.close();
			}

			// Demo mode replaces whatever the network returned, including null. demoMode returns a
			// non-null array even when it fails, so demo runs take the reply branch.
			if (MainActivity.MODE == MainActivity.DEMO_MODE) {
				data = demoMode(data);
			}

			if (data != null) {
				if (((MainActivity.getCurrentPage() == VOID_ENTER_EMAIL))
						|| MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
					// A reply rewrites the record as the ID plus "#true", for example "A17#true".
					// This is skipped when no ID was found.
					if (!strCurrExID.equals("")) {
						MainActivity.mDbExternalIDInfo.open();
						strRecord = strCurrExID + "#" + "true";
						MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId),
								new String[] { strRecord });
						MainActivity.mDbExternalIDInfo.close();
					}
				}
				// a response for an older request is ignored
				if (MainActivity.currentConnection_ID != load.getConnection_ID()) {
					return;
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				// Parsing happens before any bean getter below reads the response code or amounts.
				Parser parser = new Parser();
				parser.parse(bais);
				MainActivity.bean.deleteCardData("");
				// Report and reprint record the displayed transacted amount using the same SALE
				// rule as setBean.
				if (MainActivity.getCurrentPage() == REPRINT_ENTER_EMAIL
						|| MainActivity.getCurrentPage() == REPORT_ENTER_EMAIL) {
					MainActivity.bean.setRb_actualTransactionType(MainActivity.selectedTransType);
					String strAmount;
					if (MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE")) {
						strAmount = MainActivity.getAmount(MainActivity.bean.getRb_transactionAmount());
					} else {
						strAmount = MainActivity.getAmount(MainActivity.bean.getRb_amount());
					}
					MainActivity.bean.setRb_actualTransactedAmount(strAmount);
				}

				// A response code of "0000" routes report, void and refund to their TRANSACTION
				// pages. Any other page, meaning reprint here, goes to REPRINT_TRANSACTION_PAGE.
				if (MainActivity.bean.getRb_ResponceCode().equals("0000")) {
					if (MainActivity.getCurrentPage() == REPORT_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REPORT_TRANSACTION_PAGE);
					} else if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL) {
						MainActivity.setCurrentPage(VOID_TRANSACTION_PAGE);
					} else if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REFUND_TRANSACTION_PAGE);
					} else {
						MainActivity.setCurrentPage(REPRINT_TRANSACTION_PAGE);
					}
					
						// This reads the page just set, so the signature is saved for every
						// successful outcome except report.
						if(MainActivity.getCurrentPage()!=REPORT_TRANSACTION_PAGE){	
							mainactivity.saveSignature();
						}
					
					// Unless position 2 is selected, an e-mail receipt is chained. isEmailSending
					// then stops the view refresh at the end of this method, because sendEmailRQ's
					// own callback refreshes after the e-mail post.
					if (ddbEmail != null
							&& ddbEmail.getSelectedItemPosition() != 2) {
						if (ddbEmail.getSelectedItemPosition() == 0) {
							// Position 0 additionally turns printing off for the next page.
							MainActivity.isPrintEnable = false;
						}
						isEmailSending = true;
						sendEmailRQ();
						mainactivity.uniMagHandler
								.post(mainactivity.doShowTopDailog);
					}
				} else {
					// On a non-"0000" code, void and refund go to their own UNSUCCESSFUL pages,
					// while report and reprint both land on REPORT_UNSUCCESSFUL_PAGE.
					if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL) {

						MainActivity.setCurrentPage(VOID_UNSUCCESSFUL_PAGE);
					} else if (MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {
						MainActivity.setCurrentPage(REFUND_UNSUCCESSFUL_PAGE);
					} else {
						MainActivity.setCurrentPage(REPORT_UNSUCCESSFUL_PAGE);
					}

					MainActivity.bean.getRb_confMessage();
				}

			} else {

				// With no data, void and refund queue a reversal job carrying the external ID read
				// earlier, even when it is "". Every page then goes to LOGIN_USUCCESSFUL_PAGE,
				// with load's error message as the confirmation text.
				if (MainActivity.getCurrentPage() == VOID_ENTER_EMAIL
						|| MainActivity.getCurrentPage() == REFUND_ENTER_EMAIL) {

					
					MainActivity.jobReverseRequest.addJob(new JobReverseRequest(MainActivity.BASEURL,
							MainActivity.postData.createReversalRequest(strCurrExID),
							strCurrExID));

				}
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}
			// Refreshes here only when no e-mail chain took over. In demo mode the receipt texts
			// are built before the refresh.
			if (load != null && !isEmailSending) {
				if (MainActivity.MODE == MainActivity.DEMO_MODE) {
					setEmailCopy();
				}
				mainactivity.setViewToDisplayablePage();				
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in EnterEmail__showInUI::" + e.toString());
		}
	}

	/**
	 * Called on the main thread from _showInUI. isValid runs a second time here before the receipt
	 * request. The existing progress dialog is reused with a new message rather than a new one
	 * being started. In demo mode the receipt texts are built before the post.
	 */
	public void sendEmailRQ() {
		try {
			if (isValid()) {
				final ConnectNetwork_Post load = new ConnectNetwork_Post(true);
				String message = mainactivity.getResources()
						.getText(R.string.conn_msg4).toString();
				mainactivity.setMessageToStartedProgress(message);
				if (MainActivity.MODE == MainActivity.DEMO_MODE) {
					setEmailCopy();
				}

				// This Handler is created on the main thread, so the page refresh after the e-mail
				// post also runs there.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						mainactivity.setViewToDisplayablePage();
					}
				};
				Thread bkgThread = new Thread() {
					public void run() {
						_sendEmailInBackground(load);
						// The refresh is posted only after the receipt request returns, whatever
						// its outcome.
						uiThreadCallback.post(runInUIThread);
					}
				};
				bkgThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in sendEmailRQ()::" + e.toString());
		}
	}

	/**
	 * Builds the receipt request on the background thread at send time and sends it to BASEURL.
	 */
	public void _sendEmailInBackground(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL, MainActivity.postData.createReceiptRequest());
	}

	/**
	 * Returns canned XML bytes in place of network data and ignores the data argument. The
	 * response is chosen by CURR_SELECTED_TRANSACTION_TYPE: VOID, REFUND (full or partial), or any
	 * other type for a reprint-style reply. The bean's transaction ID, scaled amount, tip, card
	 * type and postData's timestamp are inserted.
	 */
	public byte[] demoMode(byte[] data) {
		try {
			String response = "";
			MainActivity.bean.getRb_actualTransactionType();
			String holderName = MainActivity.bean.getRb_cardHolderName();
			String cardType = MainActivity.bean.getRb_cardType();
			String tip = MainActivity.bean.getRb_Tips();
			String amount = "";
			if (MainActivity.getCurrentPage() != REPORT_ENTER_EMAIL && MainActivity.getCurrentPage() != REPRINT_ENTER_EMAIL) {
				// Amounts are scaled to cents as a float string, so "12.5" becomes "1250.0"; the
				// tip is scaled the same way. The reprint pages 31 (which hides the amount field)
				// and 24 (which leaves it empty) take no entered amount, so there amount stays
				// empty.
				float fAmount = (Float.parseFloat(txtAmount.getText()
						.toString())) * 100;
				// For example, "12.5" in the field gives 1250.0 and the string "1250.0".
				amount = "" + fAmount;
				if (tip != null && !tip.equals("")) {
					float fTip = (Float.parseFloat(tip)) * 100;
					tip = "" + fTip;
				}

				// A null holder name becomes "" on these pages only.
				if (holderName == null) {
					holderName = "";
				}
			}
			// The void reply embeds the bean's transaction ID as both reference and transaction
			// ID, the scaled amount as the requested amount, and the card type.
			if (MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("VOID")) {
				response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>Approved</Message><Severity>INFO</Severity><Component>TsysAdapter</Component><Host_ResponseCode>00</Host_ResponseCode><Auth_Code>TAS207</Auth_Code><Reference_Number>"
						+ MainActivity.bean.getRb_renviLiaTransID()
						+ "</Reference_Number><Host_Ref_Number>105402502736</Host_Ref_Number></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>IFXTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>REVERSAL</SubServiceCode><Requested_Amount>"
						+ amount
						+ "</Requested_Amount><Amount>0</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Fee_Details Name=\"ORIG_FEE\">0</Fee_Details><Time_Stamp>"
						+ MainActivity.postData.getDateTime()
						+ "</Time_Stamp><Transaction_ID>"
						+ MainActivity.bean.getRb_renviLiaTransID()
						+ "</Transaction_ID><External_Ref_Number>28604978</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>532481</Task_ID><Host_Ref_Number>TAS207</Host_Ref_Number><Tip>0</Tip></Transaction_Info><Transaction_Response_Info><Transaction_Code>59</Transaction_Code><Auth_Src_Code>5</Auth_Src_Code><Addr_Vrfy_Code>0</Addr_Vrfy_Code><Approval_Code>TAS207</Approval_Code><Cvv2_Vrfy_Code/><ACI>N</ACI><Market_Spec_Data/><Validation_Code/><Commercial_Card/><Visa_Card_Level/><Acct_Data_Src>T</Acct_Data_Src><Host_Msg_Id/><Network_Id_Code/><Sys_Trace_Audit_Number/><External_Transaction_ID>000000000048114</External_Transaction_ID><Sequence_Number>105402502736</Sequence_Number><Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term><External_TimeStamp>02/22/2011 18:36:51</External_TimeStamp><External_Local_TimeStamp>02/22/2011 18:36:51</External_Local_TimeStamp></Transaction_Response_Info><Card_Info><Type>"
						+ cardType
						+ "</Type><ExpirationDate>201103</ExpirationDate><CVV2_Availability/><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:35:25\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\n\nVoid Amount:                    $23.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:35:25\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\n\nVoid Amount:                    $23.00\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:35:25\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\n\nVoid Amount:                    $23.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";

			} else if (MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("REFUND")) {
				Random myRandom = new Random();
				// nextInt(100000) yields 0 to 99999. The value is kept in the field so
				// setEmailCopy can print the same number.
				transID = myRandom.nextInt(100000);
				if (transID < 0) {
					transID = -transID;
				}

				Random myRandomTaskId = new Random();
				// 0 to 9999, used only in the partial-refund reply.
				int taskID = myRandomTaskId.nextInt(10000);
				if (taskID < 0) {
					taskID = -taskID;
				}

				float inputAmount = Float
						.parseFloat(txtAmount.getText().toString().trim());
				float actualAmount = Float.parseFloat(refundActualAmount.trim());
				// Equal floats choose the full-refund reply. For example, original "20.00" and
				// entered "20" both parse to 20.0, while "15" goes to the partial branch.
				if (inputAmount == actualAmount) {
					// Full refund: the reference is the bean's ID, the transaction ID is the
					// random transID and the task ID is fixed.
					response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>APPROVED</Message><Auth_Code>123</Auth_Code><Reference_Number>"
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "</Reference_Number></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>IFXTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>REVERSAL</SubServiceCode><Type>RETURN</Type><Requested_Amount>"
							+ amount
							+ "</Requested_Amount><Amount>0</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Time_Stamp>"
							+ MainActivity.postData.getDateTime()
							+ "</Time_Stamp><Transaction_ID>"
							+ transID
							+ "</Transaction_ID><External_Ref_Number>28744324</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>532481</Task_ID><Tip>"
							+ tip
							+ "</Tip></Transaction_Info><Transaction_Response_Info><Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term></Transaction_Response_Info><Card_Info><Type>"
							+ cardType
							+ "</Type><ExpirationDate>201201</ExpirationDate><CVV2_Availability>NOT_PROVIDED</CVV2_Availability><Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";

				} else {
					// Partial refund swaps them: the reference is the random transID, the
					// transaction ID is the bean's ID and the task ID is random. setEmailCopy's
					// partial receipts print transID to match this reference.
					response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>APPROVED</Message><Auth_Code>123</Auth_Code><Reference_Number>"
							+ transID
							+ "</Reference_Number></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>IFXTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>REVERSAL</SubServiceCode><Type>RETURN</Type><Requested_Amount>"
							+ amount
							+ "</Requested_Amount><Amount>0</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Time_Stamp>"
							+ MainActivity.postData.getDateTime()
							+ "</Time_Stamp><Transaction_ID>"
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "</Transaction_ID><External_Ref_Number>28744324</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>"
							+ taskID
							+ "</Task_ID><Tip>"
							+ tip
							+ "</Tip></Transaction_Info><Transaction_Response_Info><Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term></Transaction_Response_Info><Card_Info><Type>"
							+ cardType
							+ "</Type><ExpirationDate>201201</ExpirationDate><CVV2_Availability>NOT_PROVIDED</CVV2_Availability><Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:39:08\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549848\n\nVoid Amount:                    $12.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";
				}
			} else {
				amount = MainActivity.getAmount(MainActivity.bean.getRb_transactionAmount());
				String strTip = MainActivity.searchTip;
				if (MainActivity.getCurrentPage() != REFUND_TRANSACTION_PAGE) {
					if (strTip != null && !strTip.equalsIgnoreCase("")
							&& Float.parseFloat(strTip) != 0) {
						float actualAmt = Float.parseFloat(amount);
						float tipAmt = Float.parseFloat(MainActivity.getAmount(strTip));
						float totalAmt = actualAmt + tipAmt;
						String actualAmtStr = MainActivity.getAmount("" + totalAmt)
								+ " (";
						actualAmtStr = actualAmtStr
								+ MainActivity.getAmount("" + actualAmt) + "+";
						actualAmtStr = actualAmtStr
								+ MainActivity.getAmount("" + tipAmt) + ")";
						
					}
				}
				// Every type other than VOID and REFUND gets this reprint-style reply. The bean's
				// ID is used as both reference and transaction ID, and no amount, tip or card type
				// is inserted.
				response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>APPROVED</Message><Auth_Code>123</Auth_Code><Reference_Number>"
						+ MainActivity.bean.getRb_renviLiaTransID()
						+ "</Reference_Number><Host_Ref_Number>123</Host_Ref_Number></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>IFXTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>AUTH</SubServiceCode><Type>REPRINT</Type><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Time_Stamp>"
						+ MainActivity.postData.getDateTime()
						+ "</Time_Stamp><Transaction_ID>"
						+ MainActivity.bean.getRb_renviLiaTransID()
						+ "</Transaction_ID><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>532481</Task_ID></Transaction_Info><Transaction_Response_Info><Proc_Merchant_Id>5999</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term></Transaction_Response_Info><Card_Info><CVV2_Availability>NOT_PROVIDED</CVV2_Availability><Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:37:53\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549847\nAUTH CODE : 123\nVoid Amount:                    $02.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:37:53\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549847\nAUTH CODE : 123\nVoid Amount:                    $02.00\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Sample Store Co \n100 Example Street\n        Sample City ZZ 00000        \n02/22/2011 18:37:53\nOPERATOR ID : IFXTestUser01\n        CREDIT - VOID        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549847\nAUTH CODE : 123\nVoid Amount:                    $02.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";
			}
			// Converted with the platform default charset for the Parser in _showInUI.
			return response.getBytes();

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in EnterEmail demoMode ::" + e.toString());
		}
		// Reached only after an exception. Returning an empty array rather than null keeps
		// _showInUI on its reply branch.
		return "".getBytes();
	}

	/**
	 * Builds the three demo receipt texts into MainActivity.emailCopy, customerCopy and
	 * merchantCopy for VOID, REFUND or any other type, under the UAT or PRODUCTION gateway. If
	 * GATEWAY is neither, nothing is assigned and earlier texts remain. The e-mail copy hides the
	 * card number and type, the others show the last four digits and type name, and only the
	 * merchant copy adds a signature line.
	 */
	public void setEmailCopy() {
		try {
			MainActivity.bean.getRb_actualTransactionType();
			MainActivity.bean.getRb_cardHolderName();
			String cardType = MainActivity.bean.getRb_cardType();
			// The bean's card type is looked up in the activity's cardType map. A missing entry
			// becomes "", so CARD TYPE prints blank.
			String cardTypeName = (String) mainactivity.cardType.get(cardType);
			if (cardTypeName == null) {
				cardTypeName = "";
			}
			String tip = MainActivity.bean.getRb_Tips();
			String cardNo = MainActivity.bean.getRb_CCNumber();
			// Keeps the last four characters, for example "1234567890123456" becomes "3456". A
			// shorter or null number throws, and the catch below leaves every copy unchanged.
			cardNo = cardNo.substring(cardNo.length() - 4, cardNo.length());
			float fAmount = 0;
			String amount = "";
			// Only VOID and REFUND scale the field amount, for example "23" becomes 2300.0. The
			// receipts divide it back (fAmount / 100 = 23.0) before getAmount. Other types leave
			// fAmount at 0 and use searchAmount instead.
			if (MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("VOID")
					|| MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("REFUND")) {
				fAmount = (Float.parseFloat(txtAmount.getText().toString()))
						* 100;
				amount = "" + fAmount;
				if (tip != null && !tip.equals("")) {
					float fTip = (Float.parseFloat(tip)) * 100;
					tip = "" + fTip;
				}
			}
			// Void receipts print the bean's transaction ID as REF. UAT and PRODUCTION differ only
			// in the header lines and spacing.
			if (MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("VOID")) {
				if (MainActivity.GATEWAY == MainActivity.UAT) {
					// The e-mail copy is written with "\\n", so the string holds a backslash
					// followed by n rather than a line break. The customer and merchant copies
					// below use real line breaks.
					String temp = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284        \\n"
							+ MainActivity.postData.getDateTime()
							+ "\\nOPERATOR ID :Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\\n\\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

					MainActivity.emailCopy = temp;

					temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
							+ MainActivity.postData.getDateTime()
							+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
							+ cardNo
							+ "\nCARD TYPE : "
							+ cardTypeName
							+ "\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\n\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
					MainActivity.customerCopy = temp;

					temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
							+ MainActivity.postData.getDateTime()
							+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
							+ cardNo
							+ "\nCARD TYPE : "
							+ cardTypeName
							+ "\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\n\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
					MainActivity.merchantCopy = temp;
				} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
					String temp = "SAMPLE STORE    \\n      100 EXAMPLE STREET       \\n     SAMPLE CITY ZZ 00000     \\n"
							+ MainActivity.postData.getDateTime()
							+ "\\nOPERATOR ID : Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\\n\\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          ";

					MainActivity.emailCopy = temp;

					temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
							+ MainActivity.postData.getDateTime()
							+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
							+ cardNo
							+ "\nCARD TYPE : "
							+ cardTypeName
							+ "\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\n\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
					MainActivity.customerCopy = temp;

					temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
							+ MainActivity.postData.getDateTime()
							+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
							+ cardNo
							+ "\nCARD TYPE : "
							+ cardTypeName
							+ "\n      REF # : "
							+ MainActivity.bean.getRb_renviLiaTransID()
							+ "\n\nVoid Amount:                    $"
							+ MainActivity.getAmount("" + fAmount / 100)
							+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
					MainActivity.merchantCopy = temp;
				}
			} else if (MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("REFUND")) {
				// The same full-versus-partial test as demoMode. A full refund prints the bean's
				// ID as REF, and a partial refund prints the transID chosen in demoMode.
				float inputAmount = Float
						.parseFloat(txtAmount.getText().toString().trim());
				float actualAmount = Float.parseFloat(refundActualAmount.trim());
				if (inputAmount == actualAmount) {
					if (MainActivity.GATEWAY == MainActivity.UAT) {
						String temp = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284        \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID :Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\n\\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
						String temp = "SAMPLE STORE    \\n      100 EXAMPLE STREET       \\n     SAMPLE CITY ZZ 00000     \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID : Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\n\\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					}

				} else {
					if (MainActivity.GATEWAY == MainActivity.UAT) {
						String temp = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284        \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID :Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ transID
								+ "\\n\\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ transID
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ transID
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
						String temp = "SAMPLE STORE    \\n      100 EXAMPLE STREET       \\n     SAMPLE CITY ZZ 00000     \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID : Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ transID
								+ "\\n\\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ transID
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ transID
								+ "\n\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + fAmount / 100)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					}
				}
			} else {
				// Report and reprint receipts take their amounts from searchAmount and searchTip,
				// filled by setBean. A null or empty tip becomes "0" so the parse below does not
				// fail.
				String searchAmount = MainActivity.searchAmount;
				String strTip = MainActivity.searchTip;

				if (strTip == null || strTip.equalsIgnoreCase("")) {
					strTip = "0";
				}

				float actualAmt = Float.parseFloat(searchAmount);
				float tipAmt = 0;
				float totalAmt = 0;
				String actualAmtStr = "";
				// Off REFUND_TRANSACTION_PAGE the tip passes through getAmount and is parsed back.
				// For example, actualAmt 10.0 and tipAmt 2.0 give totalAmt 12.0, printed through
				// getAmount of "10.0", "2.0" and "12.0". On that page the tip and total stay 0.
				if (MainActivity.getCurrentPage() != REFUND_TRANSACTION_PAGE) {
					if (strTip != null && !strTip.equalsIgnoreCase("")) {
						actualAmt = Float.parseFloat(searchAmount);
						tipAmt = Float.parseFloat(MainActivity.getAmount(strTip));
						totalAmt = actualAmt + tipAmt;
						actualAmtStr = MainActivity.getAmount("" + totalAmt) + " (";
						actualAmtStr = actualAmtStr + MainActivity.getAmount("" + actualAmt)
								+ "+";
						actualAmtStr = actualAmtStr + MainActivity.getAmount("" + tipAmt)
								+ ")";
					}
				}
				String temp = "";
				if (MainActivity.GATEWAY == MainActivity.UAT) {
					// A SALE receipt itemises subtotal, tip and total with a fixed auth code.
					// Every other type prints one Void Amount of actualAmt and leaves out the tip.
					if (MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE")) {
						temp = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284       \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID :Demo\\n        CREDIT - SALE        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\nAUTH CODE : ABC01\\nSubtotal:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\\nTip:                            $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\\nTotal:                         $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284       \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\nAUTH CODE : ABC01\nSubtotal:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\nTip:                         $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\nTotal:                       $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284       \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\nAUTH CODE : ABC01\nSubtotal:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\nTip:                         $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\nTotal:                       $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					} else {
						temp = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284       \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID :Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\n \\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284       \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n \nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284       \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID :Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n \nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					}
				} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
					// Production builds the same SALE and void layouts as UAT, with a different
					// header and different column spacing.
					if (MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE")) {
						temp = "SAMPLE STORE    \\n      100 EXAMPLE STREET       \\n     SAMPLE CITY ZZ 00000     \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID : Demo\\n        CREDIT - SALE        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\nAUTH CODE : ABC01\\nSubtotal:                       $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\\nTip:                            $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\\nTotal:                          $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\nAUTH CODE : ABC01\nSubtotal:                       $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\nTip:                         $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\nTotal:                       $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\nAUTH CODE : ABC01\nSubtotal:                       $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\nTip:                         $"
								+ MainActivity.getAmount("" + tipAmt)
								+ "\nTotal:                       $"
								+ MainActivity.getAmount("" + totalAmt)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					} else {
						temp = "SAMPLE STORE    \\n      100 EXAMPLE STREET       \\n     SAMPLE CITY ZZ 00000     \\n"
								+ MainActivity.postData.getDateTime()
								+ "\\nOPERATOR ID : Demo\\n        CREDIT - VOID        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\\n \\nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";

						MainActivity.emailCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n \nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
						MainActivity.customerCopy = temp;

						temp = "SAMPLE STORE    \n      100 EXAMPLE STREET       \n     SAMPLE CITY ZZ 00000     \n"
								+ MainActivity.postData.getDateTime()
								+ "\nOPERATOR ID : Demo\n        CREDIT - VOID        \nCARD # : **** **** **** "
								+ cardNo
								+ "\nCARD TYPE : "
								+ cardTypeName
								+ "\n      REF # : "
								+ MainActivity.bean.getRb_renviLiaTransID()
								+ "\n \nVoid Amount:                    $"
								+ MainActivity.getAmount("" + actualAmt)
								+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
						MainActivity.merchantCopy = temp;
					}
				}
			}
		} catch (Exception e) {
			// Assignments made before a failure stay in place. For example, emailCopy may already
			// be updated while customerCopy and merchantCopy still hold older text.
			e.printStackTrace();
			MainActivity.showLog("Error in setEmailCopy() EnterEmail ::" + e.toString());
		}
	}

}
