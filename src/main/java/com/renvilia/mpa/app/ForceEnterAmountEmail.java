/*
 * Runs the entry screen for a forced authorization: it reads an amount, a tip and a receipt choice
 * with an email address, then either opens a signature page or posts a sale request. Shared state
 * lives in static fields of MainActivity, above all the bean, which setBean fills from the form
 * before any request is built from it. sendProcessPaymentRQ runs the post on a worker thread and
 * hands the connection to _showInUI on the UI thread through a Handler. That method marks the
 * newest external-ID record, picks a result page by response code and, on approval, can chain into
 * sendEmailRQ. In demo mode a canned XML reply replaces the network bytes, and setEmailCopy writes
 * receipt texts into static MainActivity fields.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renvilia.mpa.net.ConnectNetwork_Post;
import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.TrackData;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Implementing Constants is what makes the page ids used without a prefix, such as
 * FORCE_SIGNATURE_PAGE, resolve inside this class.
 */
public class ForceEnterAmountEmail implements Constants {

	/**
	 * The owning activity supplies views, resources, the progress dialog and page switching; the
	 * constructor calls loadPage at once, so the page layout must already be inflated.
	 */
	private final MainActivity mainactivity;
	/**
	 * These view fields stay null until loadPage reaches the matching findViewById; the click
	 * handlers and _showInUI read them later.
	 */
	EditText txtZipcode, txtAmount, txtTips, mailField;
	/**
	 * Kept as a field so fillData can map the stored receipt-type text back to a spinner position
	 * with getPosition.
	 */
	ArrayAdapter<CharSequence> ReceiptArray = null;
	Spinner ddbEmail;
	Button btnProcessPayment;
	TextView lblZipcode;
	/**
	 * Set only by demoMode to a random value from 0 to 99999, and read by setEmailCopy as the REF
	 * number; it stays 0 if demoMode never ran on this instance.
	 */
	int transID = 0;

	public ForceEnterAmountEmail(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		loadPage();
	}

	/**
	 * Wires every view in one pass; any exception is caught and logged, so a failure part way
	 * leaves the views after that point unwired rather than crashing the activity.
	 */
	public void loadPage() {
		try {
			// Outside demo mode the demo banner is hidden; in demo mode its row is resized
			// instead.
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				((TextView) mainactivity.findViewById(R.id.demomode))
						.setVisibility(View.INVISIBLE);
			} else {
				TableRow demoRow = (TableRow) mainactivity
						.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

				// The value returned by this first call is discarded; only the second call below
				// feeds the margin.
				mainactivity.getScreeHeight();

				// The bottom margin is the screen height less 20, so a reported height of 800
				// gives a margin of 780 on a row that otherwise fills its parent.
				param.setMargins(0, 0, 0, mainactivity
						.getScreeHeight() - 20);
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
			}
			
			txtZipcode = (EditText) mainactivity.findViewById(R.id.txtZipcode);
			// The zip-code field and its label are hidden, but the field still gets the next-field
			// listener below.
			txtZipcode.setVisibility(View.GONE);
			
			lblZipcode = (TextView) mainactivity.findViewById(R.id.saleZiplbl);
			lblZipcode.setVisibility(View.GONE);
			
			txtAmount = (EditText) mainactivity.findViewById(R.id.txtAmount);

			txtTips = (EditText) mainactivity.findViewById(R.id.txtTips);
			mailField = (EditText) mainactivity.findViewById(R.id.email);

			// move focus to the next field on the "next" IME action
			txtZipcode.setOnEditorActionListener(
					new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_NEXT) {                    
								txtAmount.requestFocus();
								handled = true;
							}
							return handled;
						}
					});
			// partial approval: prefill the remaining amount and the requested tip
			if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){
				float reqamt = Float.parseFloat(MainActivity.bean.getRb_transactionAmount());
				float pramt = Float.parseFloat(MainActivity.bean.getRb_amount());
				// For example a requested "50.00" and an approved "30.25" leave 19.75 to collect.
				float amount = reqamt - pramt;

				// US locale keeps the decimal point a '.', which isValid's pattern requires;
				// grouping is off so 1234.5 prints as "1234.5", not "1,234.5".
				NumberFormat formater = DecimalFormat.getInstance(Locale.US);
				formater.setMaximumFractionDigits(2);						
				formater.setGroupingUsed(false);
				txtAmount.setText(formater.format(amount));
				// A null or empty requested tip leaves 0, and the string concatenation then shows
				// "0.0" in the tip field.
				float tip = 0;
				if(MainActivity.bean.getRb_RequestedTip()!=null && !MainActivity.bean.getRb_RequestedTip().equals("")){
					tip=Float.parseFloat(MainActivity.bean.getRb_RequestedTip());
				}
				txtTips.setText(""+tip);
			}			
			// Together with the listeners above and below, the Next action moves focus from zip
			// code to amount, then to tips, then to email.
			txtAmount.setOnEditorActionListener(
					new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_NEXT) {                    
								txtTips.requestFocus();
								handled = true;
							}
							return handled;
						}
					});

			txtTips.setOnEditorActionListener(
					new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_NEXT) {                    
								mailField.requestFocus();
								handled = true;
							}
							return handled;
						}
					});

			mailField.setOnEditorActionListener(
					new OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Returning false leaves the keyboard's own handling of the action in
							// place for the last field.
							return false;
						}
					});


			final Button addressbook = (Button) mainactivity.findViewById(R.id.btnAddressbook);
			addressbook.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Opens the system contact picker; the result is delivered to MainActivity's
					// onActivityResult under the PICK_CONTACT request code, not to this class.
					Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);				
					mainactivity.startActivityForResult(intent,MainActivity.PICK_CONTACT);		
				}
			});
			// Version "1.0" hides the address book and signature buttons and shows Process
			// Payment; "1.1" hides Process Payment so only the signature path is left; any other
			// version keeps the layout defaults.
			if (MainActivity.VERSION_NO.equals("1.0")) {
				addressbook.setVisibility(View.GONE);
			}
			// Test builds prefill a sample address so the email check passes without typing.
			if (MainActivity.SET_DUMMY_DATA) {
				mailField.setText("demo.user@mail.example");
			}

			ddbEmail = (Spinner) mainactivity.findViewById(R.id.receiptType);

			// A 1280-pixel screen uses a custom spinner item layout; both branches load the same
			// array, so item positions match.
			if (mainactivity.getScreeHeight() == 1280) {
				ReceiptArray = ArrayAdapter.createFromResource(mainactivity,
						R.array.Receipt_Array1, R.layout.my_spinner_text);
			}else {
				ReceiptArray = ArrayAdapter.createFromResource(mainactivity,
						R.array.Receipt_Array1, android.R.layout.simple_spinner_item);
			}
			ReceiptArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			ddbEmail.setAdapter(ReceiptArray);
			// Receipt position 2 is treated as the no-email choice here, in isValid, in _showInUI
			// and in sendPartialEmail, so the order of Receipt_Array1 must not change.
			ddbEmail.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onNothingSelected(AdapterView<?> arg0) {
				}

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					((TextView) view).setTextColor(Color.BLACK);
					// Choosing position 2 clears the address and locks the field, and the address
					// book stops taking clicks; any other position unlocks both but does not
					// restore text.
					if (position == 2) {
						mailField.setFocusable(false);
						mailField.setFocusableInTouchMode(false);
						mailField.setText("");
						addressbook.setClickable(false);
					} else {
						mailField.setFocusable(true);
						mailField.setFocusableInTouchMode(true);
						addressbook.setClickable(true);
					}
				}

			});

			final Button btnSignature = (Button) mainactivity.findViewById(R.id.btnSignature);
			btnSignature.setOnClickListener(new OnClickListener() {				
				public void onClick(View v) {
					// The signature path only validates and stores the form in the bean; no
					// network request is made from this button.
					if (isValid()) {							
						setBean();
						mainactivity	.hideKeyboard(mailField);
						MainActivity.setCurrentPage(FORCE_SIGNATURE_PAGE);
						mainactivity.setViewToDisplayablePage();
					}
				}
			});
			if (MainActivity.VERSION_NO.equals("1.0")) {
				btnSignature.setVisibility(View.GONE);
			}

			btnProcessPayment = (Button) mainactivity.findViewById(R.id.btnProcessPayment);
			btnProcessPayment.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// sendProcessPaymentRQ runs its own isValid, so an invalid form shows an alert
					// and sends nothing.
					mainactivity.hideKeyboard(mailField);
					sendProcessPaymentRQ();
				}
			});
			if (MainActivity.VERSION_NO.equals("1.0")) {
				btnProcessPayment.setVisibility(View.VISIBLE);
			} else if (MainActivity.VERSION_NO.equals("1.1")) {
				btnProcessPayment.setVisibility(View.GONE);
			}
			// When returning to this page, fillData runs after the partial-approval prefill above,
			// so a saved amount replaces the computed remainder.
			if(MainActivity.isNext){				
				fillData();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Erro in Load SaleEnterAmountEmail ::" + e.getMessage());
		}
	}

	/**
	 * Restores the form from the bean; clearing isNext last means a failure inside leaves the flag
	 * set, so the refill is tried again on the next load.
	 */
	private void fillData() {
		try {
			txtAmount.setText(MainActivity.bean.getRb_amount());
			txtTips.setText(MainActivity.bean.getRb_Tips());			
			// The spinner position is found by matching the stored item text that setBean saved.
			ddbEmail.setSelection(ReceiptArray.getPosition(MainActivity.bean.getRb_receiptType()));
			mailField.setText(MainActivity.bean.getRb_email());
			MainActivity.isNext=false;
		} catch (Exception e) {
			MainActivity.showLog("Error in Enter Amount fillData()::" + e.toString());
		}
	}

	/**
	 * Copies the form into the shared bean; both request paths and the signature page read it from
	 * there.
	 */
	public void setBean() {
		MainActivity.bean.setRb_actualTransactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
		// The same text goes into both the transaction amount and the amount, the two values
		// loadPage later subtracts to find a partial-approval remainder.
		MainActivity.bean.setRb_transactionAmount(txtAmount.getText().toString());
		MainActivity.bean.setRb_amount(txtAmount.getText().toString());
		MainActivity.bean.setRb_Tips(txtTips.getText().toString());
		MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
		MainActivity.bean.setRb_email(mailField.getText().toString());
	}

	/**
	 * Checks one rule at a time and shows only the first alert that fails: amount, then email; the
	 * tip field is not checked.
	 */
	protected boolean isValid() {
		boolean isValid = false;
		// Only the exact text "0" is rejected here. Values like "0.00" pass this test and are
		// caught by the parse below. Text that is not a plain decimal number, such as ".", gets the
		// same alert before it is parsed.
		if (txtAmount.getText() == null || txtAmount.getText().toString().equals("") || txtAmount.getText().toString().equals("0")) {
			MainActivity.showAlert(mainactivity, "Alert!",R.string.saleamount_amoutErrMsg, "OK", txtAmount);
		} else if (txtAmount.getText() != null && !txtAmount.getText().toString().equals("") && (!txtAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+") || Float.parseFloat(txtAmount.getText().toString()) <= 0)) {
			MainActivity.showAlert(mainactivity, "Alert!",R.string.saleamount_amoutErrMsg, "OK", txtAmount);
		} else if (ddbEmail.getSelectedItemPosition() != 2 && !MainActivity.emailValidation(mailField.getText().toString())) {
			MainActivity.showAlert(mainactivity, "Alert!",R.string.saleamount_emailErrMsg, "OK", mailField);
		} else {
			isValid = true;
		}
		return isValid;

	}

	/**
	 * Validates, stores the form, shows progress, then posts on a new thread. The Handler is
	 * created on the calling UI thread, so the posted Runnable runs _showInUI there after the
	 * request returns.
	 */
	public void sendProcessPaymentRQ() {
		try {
			if (isValid()) {							
				setBean();
				final ConnectNetwork_Post load = new ConnectNetwork_Post();
				String text = mainactivity.getResources().getText(R.string.conn_msg3).toString();
				mainactivity.startProgress(text);

				// The same final load object is written by the worker thread and read by _showInUI
				// only after start has returned on that thread.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						_showInUI(load);
					}
				};
				Thread bkgndThread = new Thread() {
					public void run() {
						_doInBackgroundPost(load);
						uiThreadCallback.post(runInUIThread);
					}
				};
				bkgndThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in sendProcessPaymentRQ()::"+e.toString());
		}
	}

	/**
	 * Runs on the worker thread; the request body is built from the bean that setBean just filled.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL, MainActivity.postData.createSaleRequest());
	}


	/**
	 * Runs on the UI thread after the sale post and chooses the next page. It reads the newest
	 * external-ID record first, because both the approval branch and the reversal branch need its
	 * id.
	 */
	public void _showInUI(ConnectNetwork_Post load) {
		try {
			boolean isEmailSending = false;
			byte[] data = load.getData();
			String strCurrExID="",rowId="";
			MainActivity.mDbExternalIDInfo.open();
			Cursor c = MainActivity.mDbExternalIDInfo.fetchAllRecords();
			// Only the last row counts; with an empty table both ids stay "" and no record is
			// updated later.
			if (c.moveToLast()) {
				rowId = c.getString(c
						.getColumnIndex("_id"));
				String strRecord = c.getString(c
						.getColumnIndex("externalid"));
				// Records are '#'-separated and the first field is the id, so "abc#true" yields
				// "abc".
				strCurrExID=TrackData.split('#',strRecord)[0];
			}
			c.close();
			MainActivity.mDbExternalIDInfo.close();
			// In demo mode the canned reply replaces whatever came back, so a failed post there
			// still ends in the approved branch and never queues a reversal.
			if (MainActivity.MODE == MainActivity.DEMO_MODE) {
				data = demoMode(data);
			}
			// For actual connection, check for connection id, if not matches return
			if (data != null) {
				// A reply whose connection id differs from MainActivity.currentConnection_ID is
				// ignored: the method returns before any page change or bean update.
				if(MainActivity.currentConnection_ID == load.getConnection_ID()) {								
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					Parser parser = new Parser();

					// The response code tested next is read from the bean; if it is null, the
					// equals call throws and the catch only logs, leaving the page as it is.
					parser.parse(bais);
					// Every parsed reply except a partial approval marks the record "#true"; for a
					// partial approval sendPartialEmail does this marking instead.
					if (!(MainActivity.bean.getRb_ResponceCode().equals("0002"))&& !strCurrExID.equals("")){
						MainActivity.mDbExternalIDInfo.open();
						String strRecord = strCurrExID+"#true";
						MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId), new String[]{strRecord});		
						MainActivity.mDbExternalIDInfo.close();
					}
					// Card data is removed from the bean once any reply has been parsed.
					MainActivity.bean.deleteCardData("");	
					// The success page is set first and then replaced when the code is not "0000":
					// "0002" ends on TRANSACTION_PARTIALLY_AUTHORIZED with the transaction data
					// kept, while any other code ends on the unsuccessful page with it cleared.
					MainActivity.setCurrentPage(FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE);
					if (!MainActivity.bean.getRb_ResponceCode().equals("0000")) {
						MainActivity.setCurrentPage(FORCE_AUTH__TRANSACTION_UNSUCCESSFUL_PAGE);						
						if(!(MainActivity.bean.getRb_ResponceCode().equals("0002"))){
							MainActivity.bean.setTransactionData("");
						}
						if(mainactivity.mView != null)
							mainactivity.mView.clear();
						
						if(MainActivity.bean.getRb_ResponceCode().equals("0002")){
							MainActivity.setCurrentPage(TRANSACTION_PARTIALLY_AUTHORIZED);
						}
					} else {	
						// On approval the signature is saved, then the receipt email goes out
						// unless position 2 is chosen; position 0 also turns printing off.
						mainactivity.saveSignature();
						if (ddbEmail != null && ddbEmail.getSelectedItemPosition() != 2) {
							if (ddbEmail.getSelectedItemPosition() == 0) {
								MainActivity.isPrintEnable = false;
							}
							// Setting this flag skips the page switch at the end; sendEmailRQ
							// switches the page itself after its own thread finishes.
							isEmailSending = true;
							sendEmailRQ();
							mainactivity.uniMagHandler.post(mainactivity.doShowTopDailog);
						}
					}

				}else {
					return;
				}
			}else {
				// queue the reversal operation
				MainActivity.jobReverseRequest.addJob(new JobReverseRequest(MainActivity.BASEURL,MainActivity.postData.createReversalRequest(strCurrExID),strCurrExID));
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);	
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}
			// The page is switched here only when no email request was started; in demo mode the
			// receipt texts are built first.
			if (load != null && !isEmailSending) {
				if (MainActivity.MODE == MainActivity.DEMO_MODE) {
					setEmailCopy();
				}
				mainactivity.setViewToDisplayablePage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in ForceEnterAmountEmail__showInUI::"+e.toString());
		}
	}
	
	/**
	 * Same record marking as _showInUI, then the receipt email unless position 2 is chosen. It has
	 * no try/catch, so a database or cursor error reaches the caller.
	 */
	public void sendPartialEmail() {
		String strCurrExID="",rowId="";
		MainActivity.mDbExternalIDInfo.open();
		Cursor c = MainActivity.mDbExternalIDInfo.fetchAllRecords();
		if (c.moveToLast()) {
			rowId = c.getString(c
					.getColumnIndex("_id"));
			String strRecord = c.getString(c
					.getColumnIndex("externalid"));
			strCurrExID=TrackData.split('#',strRecord)[0];
		}
		c.close();
		MainActivity.mDbExternalIDInfo.close();
		if (!strCurrExID.equals("")){
			MainActivity.mDbExternalIDInfo.open();
			String strRecord = strCurrExID+"#true";
			MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId), new String[]{strRecord});		
			MainActivity.mDbExternalIDInfo.close();
		}
		if (ddbEmail != null && ddbEmail.getSelectedItemPosition() != 2) {
			MainActivity.showLog("--- Sending Email ---");
			if (ddbEmail.getSelectedItemPosition() == 0) {
				MainActivity.isPrintEnable = false;
			}
			sendEmailRQ();
		} 

	}

	/************************************************
	 * Sends the receipt e-mail request in the background
	 ***********************************************/
	public void sendEmailRQ() {
		// isValid runs again, so if the form became invalid an alert appears and no email is sent.
		// The message is set on a progress dialog already open, which the sale path started
		// earlier.
		try {
			if (isValid()) {
				final ConnectNetwork_Post load = new ConnectNetwork_Post(true);
				String text = mainactivity.getResources().getText(R.string.conn_msg4).toString();
				mainactivity.setMessageToStartedProgress(text);
				// Demo receipt texts are assigned before the worker thread starts, so they are in
				// place when the receipt request is built.
				if (MainActivity.MODE == MainActivity.DEMO_MODE) {
					setEmailCopy();
				}
				final Handler uiThreadCallback = new Handler();
				// The page switch is posted whether or not the email request succeeded; its result
				// is not checked.
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						mainactivity.setViewToDisplayablePage();
					}
				};
				Thread bkgndThread = new Thread() {
					public void run() {
						_sendEmailInBackground(load);
						uiThreadCallback.post(runInUIThread);
					}
				};
				bkgndThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in cmdSendEmail()::"+e.toString());
		}
	}

	/**
	 * Runs on the worker thread started by sendEmailRQ.
	 */
	public void _sendEmailInBackground(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL, MainActivity.postData.createReceiptRequest());
	}

	/**
	 * Ignores the bytes passed in and returns a fixed approved reply. Amounts become cents written
	 * as float text, so "21.5" turns into "2150.0"; an empty tip stays "" in the XML. The two
	 * getter calls at the start discard their results.
	 */
	public byte[] demoMode(byte[] data) {
		MainActivity.bean.getRb_actualTransactionType();
		MainActivity.bean.getRb_cardHolderName();
		String amount = txtAmount.getText().toString();
		float fAmount = (Float.parseFloat(amount)) * 100;
		amount = "" + fAmount;
		String tip =MainActivity. bean.getRb_Tips();
		if (tip != null && !tip.equals("")) {
			float ftip = (Float.parseFloat(tip)) * 100;
			tip = "" + ftip;
		}
		// Element 1 of the CreditCard.getCardType result is used as the card type in the reply.
		String[] cardCompany = CreditCard.getCardType(MainActivity. bean.getRb_CCNumber());
		String cardType = cardCompany[1];
		Random rand = new Random();
		// nextInt with a bound already returns 0 to 99999, so the sign check after it does not
		// change the value; transID is also read later by setEmailCopy.
		transID = rand.nextInt(100000);
		if (transID < 0)
			transID = -transID;
		Random randTask = new Random();
		int taskID = randTask.nextInt(10000);
		if (taskID < 0)
			taskID = -taskID;

		// The status code is "0000", so _showInUI takes the approved branch; the reference and
		// transaction ids, amounts, timestamp, task id, tip and card type are filled in, and the
		// receipt lines inside are fixed text that ignores the entered amount.
		String demoResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>Approved</Message><Severity>INFO</Severity><Component>TsysAdapter</Component><Host_ResponseCode>00</Host_ResponseCode><Auth_Code>TAS207</Auth_Code><Reference_Number>"
			+ transID
			+ "</Reference_Number><Host_Ref_Number>105402502736</Host_Ref_Number></Status><Device_Info><Merchant_ID>DEMOMPASSMER01</Merchant_ID><Device_ID>DEMOMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>DemoTestUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>AUTH</SubServiceCode><Type>SETTLE</Type><Requested_Amount>"
			+ amount
			+ "</Requested_Amount><Amount>"
			+ amount
			+ "</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Time_Stamp>"
			+ MainActivity.postData.getDateTime()
			+ "</Time_Stamp><Transaction_ID>"
			+ transID
			+ "</Transaction_ID><External_Ref_Number>28519140</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>"
			+ taskID
			+ "</Task_ID><Tip>"
			+ tip
			+ "</Tip></Transaction_Info><Transaction_Response_Info><Transaction_Code>54</Transaction_Code><Auth_Src_Code>5</Auth_Src_Code><Addr_Vrfy_Code>0</Addr_Vrfy_Code><Approval_Code>TAS207</Approval_Code><Cvv2_Vrfy_Code/><ACI>N</ACI><Market_Spec_Data/><Validation_Code>MSV0</Validation_Code><Commercial_Card>0</Commercial_Card><Visa_Card_Level>A </Visa_Card_Level><Acct_Data_Src>T</Acct_Data_Src><Host_Msg_Id/><Network_Id_Code/><Sys_Trace_Audit_Number>22####</Sys_Trace_Audit_Number><External_Transaction_ID>000000000048097</External_Transaction_ID><Sequence_Number>105402502736</Sequence_Number><Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term><External_TimeStamp>02/22/2011 18:35:25</External_TimeStamp><External_Local_TimeStamp>02/22/2011 18:35:25</External_Local_TimeStamp></Transaction_Response_Info><Card_Info><Type>"
			+ cardType
			+ "</Type><ExpirationDate>201103</ExpirationDate><CVV2_Availability>NOT_PRESENT</CVV2_Availability><Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Sample Software Pvt Ltd \n100 EXAMPLE COURT Dr MAIN MARG\n        SAMPLE CITY CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoTestUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00"
			+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Sample Software Pvt Ltd \n100 EXAMPLE COURT Dr MAIN MARG\n        SAMPLE CITY CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoTestUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00"
			+ "\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Sample Software Pvt Ltd \n100 EXAMPLE COURT Dr MAIN MARG\n        SAMPLE CITY CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoTestUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00"
			+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";

		// Encoded with the platform default charset; _showInUI reads the bytes back through a
		// ByteArrayInputStream.
		return demoResponse.getBytes();
	}

	/**
	 * Builds the demo email, customer and merchant receipt texts. The email copy uses escaped
	 * backslash-n pairs and hides the card number and type, while the other two use real newlines
	 * and show the last four digits and the card name.
	 */
	public void setEmailCopy() {
		MainActivity.bean.getRb_actualTransactionType();
		MainActivity.bean.getRb_cardHolderName();
		String amount = txtAmount.getText().toString();
		// Amounts go to cents and back: amount "21" with tip "2" gives 2100 and 200, so the lines
		// pass "21.0", "2.0" and "23.0" to MainActivity.getAmount.
		float fAmount = (Float.parseFloat(amount)) * 100;
		amount = "" + fAmount;
		String tip = MainActivity.bean.getRb_Tips();
		float ftip = 0;
		if (tip != null && !tip.equals("")) {
			ftip = (Float.parseFloat(tip)) * 100;
			tip = "" + ftip;
		}
		String cardType = MainActivity.bean.getRb_cardType();
		String cardString = (String) mainactivity.cardType.get(cardType);
		// A card type missing from mainactivity.cardType prints as an empty string instead of
		// "null".
		cardString = cardString == null ? "" : cardString;
		String cardno = MainActivity.bean.getRb_CCNumber();
		// Keeps the last four digits; a card number shorter than four characters throws here, and
		// unlike the callers this method has no catch of its own.
		cardno = cardno.substring(cardno.length() - 4, cardno.length());
		String refNo = transID + "";
		// Only the UAT and PRODUCTION gateways assign the texts; for any other gateway the static
		// copies keep their earlier values.
		if (MainActivity.GATEWAY == MainActivity.UAT) {
			String tempEmail = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284        \\n"
				+ MainActivity.postData.getDateTime()
				+ "\\nOPERATOR ID :Demo\\n        CREDIT - FORCE AUTHORIZED        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
				+ refNo
				+ "\\nAUTH CODE : ABC01\\nSubtotal:                       $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\\nTip:                            $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\\nTotal:                          $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\\n\\n\\n CUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";
			MainActivity.emailCopy = tempEmail;

			String tempCCopy = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
				+ MainActivity.postData.getDateTime()
				+ "\nOPERATOR ID :Demo\n        CREDIT - FORCE AUTHORIZED        \nCARD # : **** **** **** "
				+ cardno
				+ "\nCARD TYPE : "
				+ cardString
				+ "\n      REF # : "
				+ refNo
				+ "\nAUTH CODE : ABC01\nSubtotal:                     $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\nTip:                          $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\nTotal:                        $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
			MainActivity.customerCopy = tempCCopy;

			// The merchant copy is the customer copy plus a signature line, with a different
			// closing label.
			String tempMCopy = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
				+ MainActivity.postData.getDateTime()
				+ "\nOPERATOR ID :Demo\n        CREDIT - FORCE AUTHORIZED        \nCARD # : **** **** **** "
				+ cardno
				+ "\nCARD TYPE : "
				+ cardString
				+ "\n      REF # : "
				+ refNo
				+ "\nAUTH CODE : ABC01\nSubtotal:                     $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\nTip:                          $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\nTotal:                        $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
			MainActivity.merchantCopy = tempMCopy;

		} else if (MainActivity.GATEWAY == MainActivity.PRODUCTION) {
			// Same three texts as the UAT branch, with a different header block.
			String tempEmail = "DEMO TEST MOBILE PASS    \\n      100 EXAMPLE COURT       \\n     SAMPLE CITY CA 00000     \\n"
				+ MainActivity.postData.getDateTime()
				+ "\\nOPERATOR ID : Demo\\n  CREDIT - FORCE AUTHORIZED  \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "
				+ refNo
				+ "\\nAUTH CODE : ABC01\\nSubtotal:                       $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\\nTip:                            $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\\nTotal:                          $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH  THE \\n ISSUER\\n          APPROVED          ";
			MainActivity.emailCopy = tempEmail;

			String tempCCopy = "DEMO TEST MOBILE PASS    \n      100 EXAMPLE COURT       \n     SAMPLE CITY CA 00000     \n"
				+ MainActivity.postData.getDateTime()
				+ "\nOPERATOR ID : Demo\n  CREDIT - FORCE AUTHORIZED  \nCARD # : **** **** **** "
				+ cardno
				+ "\nCARD TYPE : "
				+ cardString
				+ "\n      REF # : "
				+ refNo
				+ "\nAUTH CODE : ABC01\nSubtotal:                     $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\nTip:                          $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\nTotal:                        $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
			MainActivity.customerCopy = tempCCopy;

			String tempMCopy = "DEMO TEST MOBILE PASS    \n      100 EXAMPLE COURT       \n     SAMPLE CITY CA 00000     \n"
				+ MainActivity.postData.getDateTime()
				+ "\nOPERATOR ID : Demo\n  CREDIT - FORCE AUTHORIZED  \nCARD # : **** **** **** "
				+ cardno
				+ "\nCARD TYPE : "
				+ cardString
				+ "\n      REF # : "
				+ refNo
				+ "\nAUTH CODE : ABC01\nSubtotal:                     $"
				+ MainActivity.getAmount("" + (fAmount / 100))
				+ "\nTip:                          $"
				+ MainActivity.getAmount("" + (ftip / 100))
				+ "\nTotal:                        $"
				+ MainActivity.getAmount("" + ((fAmount + ftip) / 100))
				+ "\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
			MainActivity.merchantCopy = tempMCopy;
		}
	}
}
