/*
 * Drives the merchant login screen. loadPage binds four input fields and three buttons from the
 * activity's layout, and chains the keyboard's next action from merchant id to terminal id to
 * username to password. The done action or the submit button starts a login. sendMerchantLoginRQ
 * validates the fields and copies them into the shared MainActivity.bean, then runs the network
 * post on a new thread and hands the result back through a Handler to _showInUI. _showInUI parses
 * the reply into the bean and picks the next page from the response code, recording ids and a
 * login flag in local databases. loadPage must run first, because every other method uses the
 * fields it assigns.
 */
package com.renvilia.mpa.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.net.ConnectNetwork_Post;

import java.io.ByteArrayInputStream;

public class MerchantPage implements Constants, KeyConstants {

	/**
	 * Host activity, used for view lookups, resources, keyboard hiding, progress display and page
	 * switching.
	 */
	private MainActivity mainactivity;
	private EditText txtMid;
	private EditText txtTid;
	private EditText txtUsername;
	private EditText txtPassword;
	private Button btnSubmit;
	private Button btnReset;
	private Button btnContact;

	/**
	 * Binding happens at once, so the activity's current layout must already contain every id that
	 * loadPage looks up.
	 */
	public MerchantPage(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
	}

	public void loadPage() {
		try {
			txtMid = (EditText) mainactivity.findViewById(R.id.txtMid);
			txtTid = (EditText) mainactivity.findViewById(R.id.txtTid);
			txtUsername = (EditText) mainactivity.findViewById(R.id.txtUsername);
			txtPassword = (EditText) mainactivity.findViewById(R.id.txtPassword);

			// Fields are prefilled only when SET_DUMMY_DATA is on, and the values depend on
			// GATEWAY. If GATEWAY is neither UAT nor PRODUCTION, no field is filled.
			if (MainActivity.SET_DUMMY_DATA) {

				if (MainActivity.GATEWAY == MainActivity.UAT) {
					txtMid.setText("888800000071");
					txtTid.setText("88880000007101");
					txtUsername.setText("DEMO_USER_1");
					txtPassword.setText("PASSWORD_PLACEHOLDER_1");
				} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
					txtMid.setText("321321324324");
					txtTid.setText("32132132432401");
					txtUsername.setText("DEMO_USER_2");
					txtPassword.setText("PASSWORD_PLACEHOLDER_2");
				}

			}

			// Each of the first three fields moves focus to the next field on IME_ACTION_NEXT.
			// Returning false for any other action leaves it to the default handling.
			txtMid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtTid.requestFocus();
						handled = true;
					}
					return handled;
				}
			});

			txtTid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtUsername.requestFocus();
						handled = true;
					}
					return handled;
				}
			});

			txtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtPassword.requestFocus();
						handled = true;
					}
					return handled;
				}
			});
			// Done on the password field submits exactly as the submit button does, hiding the
			// keyboard first.
			txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						mainactivity.hideKeyboard(txtPassword);
						sendMerchantLoginRQ();
						handled = true;
					}
					return handled;
				}
			});

			btnSubmit = (Button) mainactivity.findViewById(R.id.btnSubmit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mainactivity.hideKeyboard(txtPassword);
					sendMerchantLoginRQ();
				}
			});

			btnReset = (Button) mainactivity.findViewById(R.id.btnReset);
			btnReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					txtMid.setText("");
					txtTid.setText("");
					txtUsername.setText("");
					txtPassword.setText("");
				}
			});
			btnContact = (Button) mainactivity.findViewById(R.id.contactlongbutton);
			// The call button is wired only when the device reports telephony. Otherwise it is
			// made INVISIBLE, which hides it but still reserves its space in the layout.
			if (MainActivity.isFeatureAvailable(mainactivity, PackageManager.FEATURE_TELEPHONY)) {
				btnContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						String contactInfo = "1-800-555-0100";
						String uri = "tel:" + contactInfo;

						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
						mainactivity.startActivity(callIntent);
					}
				});
			} else {
				btnContact.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			// Any failure stops binding at that step, so fields later in the sequence stay null.
			e.printStackTrace();
			MainActivity.showLog("Erro in Load MerchantPage ::" + e.getMessage());
		}
	}

	/**
	 * Sets each button to half the screen width minus 20. For example, a width of 720 gives 340.
	 * This requires the buttons to sit in a TableRow; otherwise the cast throws and the exception
	 * is only logged.
	 */
	public void reloadPage() {
		try {
			TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) btnSubmit.getLayoutParams();
			btnSubmit.setWidth((mainactivity.getScreeWidth() / 2) - 20);
			btnSubmit.setLayoutParams(layoutParams);

			layoutParams = (TableRow.LayoutParams) btnReset.getLayoutParams();
			btnReset.setWidth((mainactivity.getScreeWidth() / 2) - 20);
			btnReset.setLayoutParams(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in ReLoad MerchantPage ::" + e.getMessage());
		}
	}

	/**
	 * Copies the raw field text, untrimmed, into the static bean that the rest of the login flow
	 * reads.
	 */
	public void setBean() {
		MainActivity.bean.setRb_MerchantID(txtMid.getText().toString());
		MainActivity.bean.setRb_DeviceID(txtTid.getText().toString());
		MainActivity.bean.setRb_UserID(txtUsername.getText().toString());
		MainActivity.bean.setRb_Password(txtPassword.getText().toString());
	}

	public void sendMerchantLoginRQ() {
		try {
			// If a field is empty, isValid has already shown an alert, and no request or progress
			// dialog is started.
			if (isValid()) {
				setBean();
				final ConnectNetwork_Post load = new ConnectNetwork_Post();
				String progressmsg = mainactivity.getResources().getText(R.string.conn_msg1).toString();
				mainactivity.startProgress(progressmsg);

				// The Handler is bound to the looper of the thread that calls this method, which
				// is the UI thread when a listener calls it. That is why the result is posted
				// through it rather than handled on the worker thread.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					@Override
					public void run() {
						_showInUI(load);
					}
				};
				Thread t = new Thread() {
					@Override
					public void run() {
						_doInBackgroundPost(load); // blocking network request
						uiThreadCallback.post(runInUIThread); // runs _showInUI on the UI thread
					}
				};
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in sendMerchantLoginRQ()::" + e.toString());
		}
	}

	/**
	 * Blocks until the post completes. The outcome is read later through getData, getErrorMsg and
	 * getConnection_ID on the same object.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL, MainActivity.postData.createLoginRequest());
	}

	// This runs in UI when the background thread finishes
	public void _showInUI(ConnectNetwork_Post load) {
		try {
			// A null body means the request failed, and the error text is taken from load instead.
			byte response[] = load.getData();
			if (response != null) {
				// Ignore stale responses or responses arriving while the app is not active
				if (MainActivity.getAppState() != MainActivity.CONNECTED || MainActivity.currentConnection_ID != load.getConnection_ID()) {
					return;
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(response);
				Parser parser = new Parser();
				parser.parse(bais); // consume stream and populate bean
				// MENU_PAGE is the default next page, which the response-code branches below may
				// replace.
				MainActivity.setCurrentPage(MENU_PAGE);
				// For response code "7006", the merchant and terminal ids are stored only when no
				// record exists yet, which avoids a duplicate row. The next page is then
				// FORCEFULLY_CHANGE_PASS.
				if (MainActivity.bean.getRb_ResponceCode().equals("7006")) {
					String[] stringData = { MainActivity.bean.getRb_MerchantID(),
							MainActivity.bean.getRb_DeviceID() };
					if (mainactivity.noOfMerInfoRec == 0) {
						MainActivity.mDbMerInfo.open();
						MainActivity.mDbMerInfo.createRecord(stringData);
						MainActivity.mDbMerInfo.close();
					}
					MainActivity.setCurrentPage(FORCEFULLY_CHANGE_PASS);
				} else if (!MainActivity.bean.getRb_ResponceCode().equals("0000")) {
					MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
					MainActivity.bean.getRb_confMessage();
				} else {
					// Code "0000" counts as a successful login. With no stored Bluetooth address,
					// the next page becomes CONFIGURE_DEVICE_PAGE; otherwise MENU_PAGE stays.
					mainactivity.firstLogin = true;
					// Save MID & TID to mDB
					String[] stringData = { MainActivity.bean.getRb_MerchantID(),
							MainActivity.bean.getRb_DeviceID() };
					if (mainactivity.noOfMerInfoRec == 0) {
						MainActivity.mDbMerInfo.open();
						MainActivity.mDbMerInfo.createRecord(stringData);
						MainActivity.mDbMerInfo.close();
					}
					if (mainactivity.getBTAddress() == null || mainactivity.getBTAddress().equals("")) {
						MainActivity.setCurrentPage(CONFIGURE_DEVICE_PAGE);
					}
				}
			} else {
				/* No Connection Display Error Screen post connection Error */
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}
			// The flag is written only for MENU_PAGE or CONFIGURE_DEVICE_PAGE, so the
			// change-password and failure paths leave it untouched. Record 1 is created when the
			// cursor is empty and updated otherwise, so repeated logins keep a single row.
			if (MainActivity.getCurrentPage() == MENU_PAGE
					|| MainActivity.getCurrentPage() == CONFIGURE_DEVICE_PAGE) {
				// Remember that the manual login succeeded
				MainActivity.mDbLoginInfo.open();
				Cursor cursor = MainActivity.mDbLoginInfo.fetchRecord(1L);
				mainactivity.startManagingCursor(cursor);
				if (cursor.getCount() == 0) {
					MainActivity.mDbLoginInfo.createRecord(new String[] { "Y" });
				} else {
					MainActivity.mDbLoginInfo.updateRecord(1L, new String[] { "Y" });
				}
				// The cursor is released from activity management before it is closed, so the
				// activity does not try to requery it later.
				mainactivity.stopManagingCursor(cursor);
				cursor.close();
				MainActivity.mDbLoginInfo.close();
			}
			if (load != null) {
				// Switches the view to whichever page was chosen above, including the failure
				// page.
				mainactivity.setViewToDisplayablePage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in MerchantPage__showInUI::" + e.toString());
		}
	}

	/**
	 * Checks the fields in screen order and alerts only on the first empty one, passing that field
	 * to showAlert. Returns true only when all four fields are non-empty.
	 */
	public boolean isValid() {
		boolean val = false;

		if (txtMid.getText().toString() == null || txtMid.getText().toString().equals("")) {
			MainActivity.showAlert(mainactivity, "Alert!", R.string.merchant_midErrMsg, "OK", txtMid);
		} else if (txtTid.getText().toString() == null || txtTid.getText().toString().equals("")) {
			MainActivity.showAlert(mainactivity, "Alert!", R.string.merchant_tidErrMsg, "OK", txtTid);
		} else if (txtUsername.getText().toString() == null || txtUsername.getText().toString().equals("")) {
			MainActivity.showAlert(mainactivity, "Alert!", R.string.merchant_usernameErrMsg, "OK", txtUsername);
		} else if (txtPassword.getText().toString() == null || txtPassword.getText().toString().equals("")) {
			MainActivity.showAlert(mainactivity, "Alert!", R.string.merchant_passwordErrMsg, "OK", txtPassword);
		} else {
			val = true;
		}

		return val;
	}
}
