/*
 * Runs the sale entry screen where the amount, tip, ZIP code, receipt choice and email address are
 * typed, checked and sent as a sale request. loadPage finds the views in the activity's layout and
 * wires their listeners. isValid checks the form, and setBean copies it into the static
 * MainActivity.bean, which every later step reads. sendProcessPaymentRQ posts the sale on a
 * background thread and returns the reply to the UI thread through a Handler, where _showInUI
 * parses it, updates the external-id table, picks the next page and may chain sendEmailRQ. In demo
 * mode, demoMode replaces the server reply with a built one and setEmailCopy fills the receipt
 * texts.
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
import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.TrackData;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps references to views looked up in the activity's current layout, so an instance only works
 * while the sale entry layout is on screen; the page constants used below come from Constants.
 */
public class SaleEnterAmountEmail implements Constants{
	private final MainActivity mainactivity;
	Button btnProcessPayment,btnPrevious;
	Spinner ddbEmail;
	EditText mailField;
	EditText txtAmount,txtTips,txtZipcode;
	/**
	 * Adapter behind the receipt-type spinner; fillData also uses it to turn the stored receipt
	 * text back into a spinner position.
	 */
	ArrayAdapter<CharSequence> ReceiptArray=null;
	
	/**
	 * Reference number of the last built demo reply. demoMode sets it and setEmailCopy prints it
	 * as REF #, so it stays 0 until demoMode has run on this instance.
	 */
	int transID =0;
	/**
	 * Construction looks up and wires the page straight away, so the layout holding these view ids
	 * has to be set on the activity first.
	 */
	public SaleEnterAmountEmail(MainActivity mainactivity) {
		this.mainactivity=mainactivity;
		loadPage();
	}
	public void loadPage() 
	{
		try
		{
		// Outside demo mode the demo label is hidden. In demo mode its row is set to fill the
		// parent with a bottom margin of the screen height less 20, which leaves a thin band at
		// the top with its content centered; a 1280 high screen gives a 1260 pixel margin.
		if(MainActivity.MODE!=MainActivity.DEMO_MODE){
			((TextView) mainactivity.findViewById(R.id.demomode)).setVisibility(View.INVISIBLE);
		}
		else
		{
			TableRow demoRow;
			demoRow = (TableRow) mainactivity.findViewById(R.id. demoRow);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    mainactivity.getScreeHeight();
		    param.setMargins(0, 0, 0, (mainactivity.getScreeHeight()-20));
		    demoRow.setLayoutParams(param);
		    demoRow.setGravity(Gravity.CENTER);
		  
		}
			txtZipcode = (EditText)mainactivity.findViewById(R.id.txtZipcode);
			txtAmount = (EditText)mainactivity.findViewById(R.id.txtAmount);
			txtTips = (EditText)mainactivity.findViewById(R.id.txtTips);
			mailField = (EditText)mainactivity.findViewById(R.id.email);

			// The IME Next key moves focus from ZIP to amount to tips to email; each listener
			// returns true only for Next, so other editor actions keep their default handling.
			txtZipcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        	txtAmount.requestFocus();
			            handled = true;
			        }return handled;
			    }
			});
			// A response code of 0002 is what _showInUI treats as a partial authorization; the
			// amount field is then prefilled with what is still owed. Example: requested 50.00 and
			// approved 30.25 give 19.75, formatted with US symbols, at most two decimals and no
			// grouping, so 1234.5 shows as 1234.5, not 1,234.50.
			if (MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002"))
			{
				float requestAmount = Float.parseFloat(MainActivity.bean.getRb_transactionAmount());
				float partialAmount = Float.parseFloat(MainActivity.bean.getRb_amount());
				float remainingAmount=requestAmount-partialAmount;
				NumberFormat nf = DecimalFormat.getInstance(Locale.US);
				nf.setMaximumFractionDigits(2);
				nf.setGroupingUsed(false);
				txtAmount.setText(nf.format(remainingAmount));
				
				// The tip is written back as float text, so a stored 2 shows as 2.0, and a missing
				// or empty requested tip shows as 0.0.
				float requestedTip=0;
				if(MainActivity.bean.getRb_RequestedTip()!=null && !MainActivity.bean.getRb_RequestedTip().equals("")){
					requestedTip = Float.parseFloat(MainActivity.bean.getRb_RequestedTip());
				}
				txtTips.setText(""+requestedTip);
			}
			//Move focus to the next field on the Next key
			txtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        	txtTips.requestFocus();
			            handled = true;
			        }
			        return handled;
			    }
			});
			txtTips.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        	mailField.requestFocus();
			            handled = true;
			        }
			        return handled;
			    }
			});
			// Returning false for every action leaves the email field's editor actions to their
			// default handling.
			mailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			   @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        return false;
			    }
			});
			final Button addressbook;
			addressbook = (Button)mainactivity.findViewById(R.id.btnAddressbook);
			
			// Opens the system contact picker; the chosen contact comes back through the
			// activity's onActivityResult under the PICK_CONTACT request code.
			addressbook.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
						mainactivity.startActivityForResult(intent,MainActivity.PICK_CONTACT);
					}	}
			);
			// Version 1.0 hides the address book button; with SET_DUMMY_DATA a sample address is
			// prefilled for testing.
			if(MainActivity.VERSION_NO.equals("1.0"))addressbook.setVisibility(View.GONE);
			if(MainActivity.SET_DUMMY_DATA)mailField.setText("demo.user@mail.example");
			ddbEmail = (Spinner)mainactivity.findViewById(R.id.receiptType);
				// A screen exactly 1280 pixels high uses the app's own spinner text layout, and
				// any other height uses the platform item layout; the drop-down rows use the
				// platform layout in both cases.
				if(mainactivity.getScreeHeight()==1280)
				{
					ReceiptArray = ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array1, R.layout.my_spinner_text);			
				}
				else
				{
					ReceiptArray = ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array1, android.R.layout.simple_spinner_item);
				}
				ReceiptArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ddbEmail.setAdapter(ReceiptArray);
				ddbEmail.setOnItemSelectedListener(
						new Spinner.OnItemSelectedListener(){
							public void onItemSelected(AdapterView<?> parent,//The AdapterView where the selection happened
				                    View view,//The view within the AdapterView that was clicked
				                    int selectedPosition, //The position of the view in the adapter
				                    long id //The row id of the selected item
				                    ){
				            	
				            	//Set EditText values
				            	((TextView) view).setTextColor(Color.BLACK);
				                // Position 2 of the receipt array turns email off: the field is
				                // cleared and made unfocusable, and the address book stops taking
				                // clicks. isValid skips the email check, and _showInUI and
				                // sendPartialEmail skip the email request, for this same position,
				                // so all four places must change together if the array order
				                // changes.
				                if(selectedPosition==2)
				                {
				                	mailField.setFocusable(false);
			                		mailField.setFocusableInTouchMode(false);
			                		mailField.setText("");		                		
			                		addressbook.setClickable(false);
				                }
				                else
				                {
				                	mailField.setFocusable(true);
			                		mailField.setFocusableInTouchMode(true);		        								                	
		                			addressbook.setClickable(true);
				                }
							}				 
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
						});
				
				Button btnSignature = (Button)mainactivity.findViewById(R.id.btnSignature);
				btnSignature.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{					
						// The signature path checks the form and saves it to the bean before it
						// selects and then displays the signature page; on a failed check the
						// alert shows and the page stays.
						if(isValid())
						{
							setBean();
							mainactivity.hideKeyboard(mailField);//hide keyboard if already displayed.
							MainActivity.setCurrentPage(SALE_SIGNATURE_PAGE);
							mainactivity.setViewToDisplayablePage();
						}
					}	
				});
				// Version 1.0 also hides the signature button.
				if(MainActivity.VERSION_NO.equals("1.0"))btnSignature.setVisibility(View.GONE);
				
				btnProcessPayment = (Button)mainactivity.findViewById(R.id.btnProcessPayment);
				btnProcessPayment.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
							// Checking happens inside sendProcessPaymentRQ, so the keyboard is
							// hidden even when an alert follows.
							mainactivity.hideKeyboard(mailField);//hide keyboard if already displayed.
							sendProcessPaymentRQ();
					}
				});
				// Version 1.0 shows the process payment button and 1.1 hides it; other version
				// values leave the visibility set by the layout.
				if(MainActivity.VERSION_NO.equals("1.0")){btnProcessPayment.setVisibility(View.VISIBLE);}
				else if(MainActivity.VERSION_NO.equals("1.1")){btnProcessPayment.setVisibility(View.GONE);}
				// When isNext is set, the fields are refilled from the bean; fillData clears the
				// flag afterwards.
				if(MainActivity.isNext==true)
				{
					fillData();
				}
			}
		   catch (Exception e) {
			// Any failure while finding or wiring views is only logged, so the page can be left
			// partly wired.
			e.printStackTrace();
			MainActivity.showLog("Erro in Load SaleEnterAmountEmail ::" + e.getMessage());
		}
	}
	/**
	 * Puts the bean values back into the form, matching the receipt type by its text through the
	 * adapter. isNext is cleared only as the last step, so if any earlier line throws, the flag
	 * stays set and the next load tries again.
	 */
	private void fillData() 
	{
		try
		{
			txtZipcode.setText(MainActivity.bean.getRb_Zipcode());
			txtAmount.setText(MainActivity.bean.getRb_amount());
			txtTips.setText(MainActivity.bean.getRb_Tips());
			ddbEmail.setSelection(ReceiptArray.getPosition(MainActivity.bean.getRb_receiptType()));
			mailField.setText(MainActivity.bean.getRb_email());
			MainActivity.isNext=false;
		}
		catch (Exception e) 
		{
			MainActivity.showLog("Error in Enter Amount fillData()::"+e.toString());
		}
	}
	
	/**
	 * Copies the form into the shared bean for the request builders and the pages that follow. The
	 * transaction amount is overwritten only for SALE, so other transaction types keep their
	 * earlier value, while the amount always takes the field text. The receipt type is stored as
	 * the selected item's text, which fillData matches back, and the original transaction id is
	 * copied from the current one.
	 */
	protected void setBean()
	{
		MainActivity.bean.setRb_actualTransactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
		MainActivity.bean.setRb_Zipcode(txtZipcode.getText().toString());
		MainActivity.bean.setRb_Tips(txtTips.getText().toString());
		if(MainActivity.CURR_SELECTED_TRANSACTION_TYPE.equals("SALE"))
		{
			MainActivity.bean.setRb_transactionAmount(txtAmount.getText().toString());
			MainActivity.bean.setRb_amount(txtAmount.getText().toString());
		}
		MainActivity.bean.setRb_transactionMode(MainActivity.CURR_SAVED_TRANSACTION_MODE);
		MainActivity.bean.setRb_amount(txtAmount.getText().toString());
		MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
		MainActivity.bean.setRb_email(mailField.getText().toString());
		MainActivity.bean.setRb_originalTransID(MainActivity.bean.getRb_renviLiaTransID());
	}

	/**
	 * Checks ZIP, then amount, then email, stopping at the first failure with an alert naming that
	 * field; it returns true only when all three pass. These checks read the text fields directly,
	 * so they can run before setBean.
	 */
	protected boolean isValid()
	{
		boolean isValid=false;
		MainActivity.getAmount(MainActivity.bean.getRb_amount());
		if(!MainActivity.bean.getRb_Tips().equals("") && Float.parseFloat(MainActivity.bean.getRb_Tips())!=0)
		{
			float actualAmt = Float.parseFloat(MainActivity.getAmount(MainActivity.bean.getRb_transactionAmount()));
			float tipAmt = Float.parseFloat(MainActivity.getAmount(MainActivity.bean.getRb_Tips()));
			float totalAmt = actualAmt + tipAmt;
			String fstr = "" + totalAmt;
		}
		// An empty ZIP is accepted. Otherwise only length and hyphen are checked: 10 characters
		// need '-' at index 5 (12345-6789), 9 characters must have no '-' (123456789), 5
		// characters pass as they are, and any other length fails.
		int codeLength= txtZipcode.getText().toString().length();
		if(!txtZipcode.getText().toString().equals("")){
			if(codeLength==10)
			   {
			    if(txtZipcode.getText().toString().charAt(5)!='-')
			    {
			        MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_zipInvalidErrMsg,"OK", txtZipcode);
			        return isValid;
			    }
			   }
			   else if(codeLength==9)
			   {
			    if(txtZipcode.getText().toString().indexOf('-') != -1)
			    {
			        MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_zipInvalidErrMsg,"OK", txtZipcode);
			        return isValid;
			    }
			   } 
			   else if(codeLength!=5)
			   {
			       MainActivity.showAlert(mainactivity, "Alert!", R.string.saleamount_zipInvalidErrMsg, "OK", txtZipcode);
			       return isValid;
			   }
				
		}
		// The literal "0" is caught before parsing. Text that is not a plain decimal number, such
		// as "." or "-5", gets the same alert unparsed; "0.00" fails the <= 0 test.
		if(txtAmount.getText()==null || txtAmount.getText().toString().equals("") || txtAmount.getText().toString().equals("0"))
			MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_amoutErrMsg,"OK", txtAmount);
		else if(txtAmount.getText()!=null &&  !txtAmount.getText().toString().equals("") && (!txtAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+") || Float.parseFloat(txtAmount.getText().toString())<=0))
			MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_amoutErrMsg,"OK", txtAmount);
		else if(ddbEmail.getSelectedItemPosition()!=2 && !MainActivity.emailValidation(mailField.getText().toString()))
			MainActivity.showAlert(mainactivity, "Alert!", R.string.saleamount_emailErrMsg, "OK", mailField);
		else
			isValid=true;
		return isValid;
	}
	
	/**
	 * Checks and saves the form, shows a progress message and posts the sale on a background
	 * thread. The Handler is created here on the calling UI thread, so runInUIThread runs
	 * _showInUI back on that thread once the post returns, whether or not a reply came. The same
	 * load object carries the reply across.
	 */
	public void sendProcessPaymentRQ() 
	{
		try
		{	
			if (isValid()) 
				{
					// setBean runs before the thread starts, so the bean holds the entered values
					// before anything on the background or UI side reads it.
					setBean();
					
					final ConnectNetwork_Post load = new ConnectNetwork_Post();
					String message = mainactivity.getResources().getText(R.string.conn_msg3).toString();
					mainactivity.startProgress(message);
					final Handler uiThreadCallback = new Handler();

					final Runnable runInUIThread = new Runnable() 
					{
						public void run() {
							_showInUI(load);
						}
					};
				
					Thread bgThread = new Thread() 
					{
						@Override
						public void run() 
						{
							_doInBackgroundPost(load);
							uiThreadCallback.post(runInUIThread);
						}
					};
					bgThread.start();
				}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			MainActivity.showLog("Error in sendProcessPaymentRQ()::"+e.toString());
		}
	}
	
	/**
	 * The sale request body is built here on the background thread, just before the post;
	 * _showInUI reads the outcome from load afterwards.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load) {
		load.start(MainActivity.BASEURL, MainActivity.postData.createSaleRequest());
	}

	/**
	 * Runs on the UI thread after the post. It first reads the newest external-id record, then
	 * parses the reply or, when no reply came back, queues a reversal. The parsed response code
	 * picks the page: 0000 is approved and may start the email request, 0002 goes to the partially
	 * authorized page, and anything else goes to the unsuccessful page.
	 */
	public void _showInUI(ConnectNetwork_Post load) 
	{
		try 
		{
			boolean isEmailSending=false;
			byte[] data = load.getData();
			
			String strCurrExID = "";
			String strRecord = "";
			String rowId = "";
			MainActivity.mDbExternalIDInfo.open();//Open the external id database
			Cursor cursor = MainActivity.mDbExternalIDInfo.fetchAllRecords();//Read all the records
			// Only the last row is used; the current external id is the first piece of its
			// externalid column split on '#'. With no rows the id stays empty, which skips the
			// record update below.
			if (cursor.moveToLast()) 
			{
				rowId = cursor.getString(cursor.getColumnIndex("_id"));
				strRecord = cursor.getString(cursor.getColumnIndex("externalid"));
				strCurrExID = TrackData.split('#',strRecord)[0];
			}
			cursor.close();
			MainActivity.mDbExternalIDInfo.close();
			// Demo mode ignores the network reply and substitutes a built reply carrying code
			// 0000.
			if (MainActivity.MODE == MainActivity.DEMO_MODE) 
				data = demoMode(data);
			if (data != null) 
			{
				// A reply whose connection id no longer matches the current one is dropped without
				// changing the page.
				if (MainActivity.currentConnection_ID != load.getConnection_ID())
					return;			
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				Parser parser = new Parser();
				parser.parse(is);
				// Except on a partial approval, the external-id record is rewritten as id#true,
				// using the rowId read from the same last row above.
				if (!MainActivity.bean.getRb_ResponceCode().equals("0002") && !strCurrExID.equals("")) {
					MainActivity.mDbExternalIDInfo.open();
					strRecord = strCurrExID + "#true";
					MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId), new String[] { strRecord });
					MainActivity.mDbExternalIDInfo.close();
				}
				MainActivity.bean.deleteCardData("");
				MainActivity.setCurrentPage(TRANSACTION_SUMMARY_PAGE);
				
				// The summary page is set first and then overridden: any code other than 0000
				// becomes unsuccessful, and 0002 moves on to partially authorized. Only 0002 keeps
				// its transaction data; other failures clear it along with mView.
				if (!MainActivity.bean.getRb_ResponceCode().equals("0000")) 
				{
					MainActivity.setCurrentPage(TRANSACTION_UNSCCESSFUL_PAGE);
					if (!MainActivity.bean.getRb_ResponceCode().equals("0002"))
						MainActivity.bean.setTransactionData("");
					if (mainactivity.mView != null)
						mainactivity.mView.clear();
					if (MainActivity.bean.getRb_ResponceCode().equals("0002")) 
					{
						MainActivity.setCurrentPage(TRANSACTION_PARTIALLY_AUTHORIZED);
					}
	    		} 
				else 
				{
    				// On approval the signature is saved. Unless email is off (position 2), the
    				// email request starts, and position 0 also turns printing off. isEmailSending
    				// keeps the final block from switching pages, because sendEmailRQ's callback
    				// does that.
    				mainactivity.saveSignature();
		    		if (ddbEmail != null && ddbEmail.getSelectedItemPosition() != 2)
		    		{
		    			if(ddbEmail.getSelectedItemPosition()==0)
		    				MainActivity.isPrintEnable=false;
		    			isEmailSending=true;
		    			sendEmailRQ();
		    			mainactivity.uniMagHandler.post(mainactivity.doShowTopDailog);
		    		}
				}
			} 
			else 
			{
				//Queue a reversal for the current external id
					MainActivity.jobReverseRequest.addJob(new JobReverseRequest(MainActivity.BASEURL, MainActivity.postData.createReversalRequest(strCurrExID), strCurrExID));
					MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
					String message = load.getErrorMsg();
					MainActivity.bean.setRb_confMessage(message);
			}
			// Shows the chosen page unless an email request will do so; in demo mode the receipt
			// texts are filled first.
			if (load != null && !isEmailSending) 
			{
				//Demo mode generates a dummy email receipt
				if(MainActivity.MODE==MainActivity.DEMO_MODE)setEmailCopy();
				mainactivity.setViewToDisplayablePage();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			MainActivity.showLog("Error in SaleEnterAmountEmail__showInUI::" + e.toString());
		}
	}

	/**
	 * Marks the newest external-id record as id#true without looking at the response code, then
	 * sends the receipt email under the same receipt-type rules as the approved path in _showInUI,
	 * but without posting doShowTopDailog.
	 */
	public void sendPartialEmail()
	{
		String strCurrExID = "";
		String strRecord = "";
		String rowId = "";
		MainActivity.mDbExternalIDInfo.open();//Open the external id database
		Cursor cursor = MainActivity.mDbExternalIDInfo.fetchAllRecords();//Read all the records
		if (cursor.moveToLast()) 
		{
			rowId = cursor.getString(cursor.getColumnIndex("_id"));
			strRecord = cursor.getString(cursor.getColumnIndex("externalid"));
			strCurrExID = TrackData.split('#',strRecord)[0];
		}
		cursor.close();
		MainActivity.mDbExternalIDInfo.close();
		if (!strCurrExID.equals("")) {
			MainActivity.mDbExternalIDInfo.open();
			strRecord = strCurrExID + "#true";
			MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId), new String[] { strRecord });
			MainActivity.mDbExternalIDInfo.close();
		}
		if (ddbEmail != null && ddbEmail.getSelectedItemPosition() != 2)
	    {
	    	MainActivity.showLog("--- Sending Email ---");
			if(ddbEmail.getSelectedItemPosition()==0)
				MainActivity.isPrintEnable=false;
	    	sendEmailRQ();
	    }
	}
	/**
	 * Sends the receipt request on a background thread and shows the current page on the UI thread
	 * when it returns. isValid runs again first, because this is also reached from
	 * sendPartialEmail; on failure its alert appears and nothing is sent. The progress text is
	 * changed through setMessageToStartedProgress rather than started here.
	 */
	public void sendEmailRQ() 
	{
		try
		{
			if (isValid() ) 
			{	
				final ConnectNetwork_Post load = new ConnectNetwork_Post(true);
				String message = mainactivity.getResources().getText(R.string.conn_msg4).toString();
				mainactivity.setMessageToStartedProgress(message);
				if(MainActivity.MODE==MainActivity.DEMO_MODE)setEmailCopy();
				
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
						public void run() {
							mainactivity.setViewToDisplayablePage();
						}
				};
				Thread bgThread = new Thread() {
					@Override
					public void run() {
					_sendEmailInBackground(load);
					uiThreadCallback.post(runInUIThread);					
					}
				};			
				bgThread.start();	
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			MainActivity.showLog("Error in sendEmailRQ()::"+e.toString());
		}
	}

/**
 * Builds the receipt request on the background thread and posts it to the same base URL as the
 * sale.
 */
public void _sendEmailInBackground(ConnectNetwork_Post load)
{
	load.start(MainActivity.BASEURL, MainActivity.postData.createReceiptRequest());
}
	/**
	 * Builds a reply in the server's XML layout from the form and bean, ignoring the data passed
	 * in. Amounts are scaled by 100 and written as float text, so 12.50 entered gives 1250.0; an
	 * empty tip is written as empty. transID is kept for setEmailCopy.
	 */
	public byte[] demoMode(byte[] data)
	{
		///TRANSACTION TYPE
		String transactionType = MainActivity.bean.getRb_actualTransactionType();
		//CARD HOLDER NAME
		String cardHolderName = MainActivity.bean.getRb_cardHolderName();
		//AMOUNT
		String strAmount = txtAmount.getText().toString();
		// When reached from _showInUI, the amount text has already matched isValid's number
		// pattern.
		float refAmt = Float.parseFloat(strAmount);
		refAmt = refAmt*100;
		strAmount = ""+refAmt;
		//TIPS
		String tipAmount = MainActivity.bean.getRb_Tips();
		if(tipAmount!=null && !tipAmount.equals(""))
		{
			float refTip = Float.parseFloat(tipAmount);
			refTip = refTip*100;
			tipAmount = ""+refTip;
		}
		//CARD TYPE
		String strCreditCardNo= MainActivity.bean.getRb_CCNumber();
		// The card type is the second entry of the array CreditCard.getCardType returns for the
		// stored card number.
		String cardType = CreditCard.getCardType(strCreditCardNo)[1];
		// nextInt(100000) yields 0 to 99999 and nextInt(10000) yields 0 to 9999 for the task id.
		transID=new Random().nextInt(100000);
		if(transID<0) transID=-transID;
		int taskID =new Random().nextInt(10000);
			if(taskID<0) taskID=-taskID;
		// Only the reference and transaction ids, timestamp, task id, amounts, tip and card type
		// change between calls; every other value, including the 0000 status, is fixed text.
		String cardInfoXML ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
								"<InfoNox_Interface>"+
									"<TransNox_API_Interface>"+
										"<CardRS>"+
											"<Status>"+
												"<Code>0000</Code>"+
												"<Message>Approved</Message>"+
												"<Host_ResponseCode>00</Host_ResponseCode><Auth_Code>TAS207</Auth_Code>"+
												"<Reference_Number>"+transID+"</Reference_Number>"+
												"<Host_Ref_Number>105402502736</Host_Ref_Number>"+
											"</Status>"+
											"<Device_Info>"+
											"<Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Device_Type>MOBILE_PASS</Device_Type>"+ 
											"<Version>000659|G110</Version><Operator>DemoOperator01</Operator><Password>PASSWORD_PLACEHOLDER</Password>"+
											"</Device_Info>"+
											"<Transaction_Info>"+
												"<Service_Code>CREDIT</Service_Code><SubServiceCode>AUTH</SubServiceCode><Type>SETTLE</Type>"+
												"<Requested_Amount>"+strAmount+"</Requested_Amount><Amount>"+strAmount+"</Amount>"+
												"<Fee>0</Fee>"+
												"<Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax>"+
												"<Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax>"+
												"<Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax>"+
												"<Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax>"+
												"<Time_Stamp>"+MainActivity.postData.getDateTime()+"</Time_Stamp><Transaction_ID>"+transID+"</Transaction_ID>"+
												"<External_Ref_Number>28519140</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>"+taskID+"</Task_ID>"+
												"<Tip>"+tipAmount+"</Tip>"+
											"</Transaction_Info>"+
											"<Transaction_Response_Info>"+
												"<Transaction_Code>54</Transaction_Code><Auth_Src_Code>5</Auth_Src_Code><Addr_Vrfy_Code>0</Addr_Vrfy_Code><Approval_Code>TAS207</Approval_Code>"+
												"<Cvv2_Vrfy_Code/><ACI>N</ACI><Market_Spec_Data/><Validation_Code>MSV0</Validation_Code><Commercial_Card>0</Commercial_Card><Visa_Card_Level>A </Visa_Card_Level>"+
												"<Acct_Data_Src>T</Acct_Data_Src><Host_Msg_Id/><Network_Id_Code/><Sys_Trace_Audit_Number>22####</Sys_Trace_Audit_Number>"+
												"<External_Transaction_ID>000000000048097</External_Transaction_ID><Sequence_Number>105402502736</Sequence_Number>"+
												"<Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term>"+
												"<External_TimeStamp>02/22/2011 18:35:25</External_TimeStamp><External_Local_TimeStamp>02/22/2011 18:35:25</External_Local_TimeStamp>"+
											"</Transaction_Response_Info>"+
											"<Card_Info><Type>"+cardType+"</Type><ExpirationDate>201103</ExpirationDate><CVV2_Availability>NOT_PRESENT</CVV2_Availability>"+
												"<Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder>"+
											"</Card_Info>"+
											"<Receipt>"+
												"<Line Type=\"CustomerCopy\"> Sample Merchant Company \n"+
												"200 SAMPLE ROAD\n"+
												"        ANYTOWN CA 00000        \n02/22/2011 18:35:25\n"+
												"OPERATOR ID : DemoOperator01\n"+
												"        CREDIT - SALE        \n"+
												"CARD # : **** **** **** 1111\n"+
												"CARD TYPE : VISA\n      REF # : 549846\n"+
												"AUTH CODE : TAS207\n"+
												"Subtotal:                       $21.00\n"+
												"Tip:                            $02.00\n"+
												"Total:                          $23.00\n"+
												"\n\n"+
												"CUSTOMER ACKNOWLEDGES RECEIPT OF \n"+
												" GOODS AND/OR SERVICES IN THE AMOUNT \n"+
												" OF THE TOTAL SHOWN HEREON AND AGREES \n"+
												" TO PERFORM THE OBLIGATIONS SET FORTH \n"+
												" BY THE CUSTOMER`S AGREEMENT WITH THE \n"+
												" ISSUER\n"+
												"          APPROVED          \n"+
												"        Customer Copy        "+"</Line>"+
											"<Line Type=\"MerchantCopy\"> Sample Merchant Company \n"+
												"200 SAMPLE ROAD\n"+
												"        ANYTOWN CA 00000        \n02/22/2011 18:35:25\n"+
												"OPERATOR ID : DemoOperator01\n"+
												"        CREDIT - SALE        \n"+
												"CARD # : **** **** **** 1111\n"+
												"CARD TYPE : VISA\n      REF # : 549846\n"+
												"AUTH CODE : TAS207\n"+
												"Subtotal:                       $21.00\n"+
												"Tip:                            $02.00\n"+
												"Total:                          $23.00\n"+
												"\n"+
												"Signature :\n__________________________\n"+
												"\n"+
												"CUSTOMER ACKNOWLEDGES RECEIPT OF \n"+
												" GOODS AND/OR SERVICES IN THE AMOUNT \n"+
												" OF THE TOTAL SHOWN HEREON AND AGREES \n"+
												" TO PERFORM THE OBLIGATIONS SET FORTH \n"+
												" BY THE CUSTOMER`S AGREEMENT WITH THE \n"+
												" ISSUER\n"+
												"          APPROVED          \n"+
												"        Merchant Copy        "+"</Line>"+
											"<Line Type=\"EmailCopy\"> Sample Merchant Company \n"+
												"200 SAMPLE ROAD\n"+
												"        ANYTOWN CA 00000        \n02/22/2011 18:35:25\n"+
												"OPERATOR ID : DemoOperator01\n"+
												"        CREDIT - SALE        \n"+
												"CARD # : **** **** **** 1111\n"+
												"CARD TYPE : VISA\n      REF # : 549846\n"+
												"AUTH CODE : TAS207\n"+
												"Subtotal:                       $21.00\n"+
												"Tip:                            $02.00\n"+
												"Total:                          $23.00\n"+
												"\n\n"+
												"CUSTOMER ACKNOWLEDGES RECEIPT OF \n"+
												" GOODS AND/OR SERVICES IN THE AMOUNT \n"+
												" OF THE TOTAL SHOWN HEREON AND AGREES \n"+
												" TO PERFORM THE OBLIGATIONS SET FORTH \n"+
												" BY THE CUSTOMER`S AGREEMENT WITH THE \n"+
												" ISSUER\n"+
												"          APPROVED          "+
											"</Line>"+
											"</Receipt>"+
										"</CardRS>"+
									"</TransNox_API_Interface>"+
								"</InfoNox_Interface>";
		MainActivity.showLog("demo data =>"+cardInfoXML);
		// Encoded with the platform default charset, then parsed by _showInUI like a network
		// reply.
		return cardInfoXML.getBytes();
	}
	//Demo mode: generates a dummy email receipt and receipt copies
		public void setEmailCopy()
		{
			//TRUNCATED CREDITCARD NUMBER
			String truncatedCCNo="";
			//TRANSACTION TYPE
			String transactionType = MainActivity.bean.getRb_actualTransactionType();
			//CARD HOLDER NAME
			String cardHolderName = MainActivity.bean.getRb_cardHolderName();
			//AMOUNT
			String strAmount = txtAmount.getText().toString();
			// Amounts are scaled up by 100 and back down for printing. 12.5 entered with a 2 tip
			// gives refAmt 1250 and refTip 200, so Subtotal uses 12.5, Tip 2.0 and Total
			// (1250+200)/100 = 14.5, each passed through MainActivity.getAmount.
			float refAmt = Float.parseFloat(strAmount);
			refAmt = refAmt*100;
			strAmount = ""+refAmt;
			//TIPS
			String tipAmount = MainActivity.bean.getRb_Tips();
			// refTip stays 0 when no tip is set, so Tip prints from 0.0 and Total equals Subtotal.
			float refTip=0;
			if(tipAmount!=null && !tipAmount.equals(""))
			{
				refTip = Float.parseFloat(tipAmount);
				refTip = refTip*100;
				tipAmount = ""+refTip;
			}
			
			//CARD TYPE
			String strCreditCardNo= MainActivity.bean.getRb_cardType();
			// The bean's card type code is mapped to a display name through the activity's
			// cardType table; an unknown code prints as an empty card type.
			strCreditCardNo=(String) mainactivity.cardType.get(strCreditCardNo);
			if(strCreditCardNo==null)
			{
				strCreditCardNo="";
			}
			
			//TRUNCATED CREDITCARD NUMBER
			truncatedCCNo = MainActivity.bean.getRb_CCNumber();
			// Only the last four digits of the stored card number appear on the customer and
			// merchant copies.
			truncatedCCNo=truncatedCCNo.substring(truncatedCCNo.length()-4,truncatedCCNo.length()); 
			// The text is chosen by gateway: UAT and PRODUCTION each get their own header block,
			// and any other gateway leaves the three copies unchanged.
			if(MainActivity.GATEWAY==MainActivity.UAT)
			{
			// The email copy joins lines with a literal backslash-n pair instead of a line break
			// and masks both the card digits and the card type.
			String tempEmail="TSYS Acquiring Solutions \\n 100 Example Drive \\n    Anytown, AZ 00000        \\n" +
					MainActivity.postData.getDateTime()+"\\n" +
							"OPERATOR ID :Demo\\n        CREDIT - SALE        \\n" +
							"CARD # : **** **** **** ****\\n" +
							"CARD TYPE : ****\\n      REF # : "+transID+"\\n" +
									"AUTH CODE : ABC01\\n" +
									"Subtotal:                       $"+MainActivity.getAmount(""+(refAmt/100))+"\\n" +
									"Tip:                            $"+MainActivity.getAmount(""+((refTip)/100))+"\\n"+
									"Total:                          $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\\n"+
									"\\n\\n" +
									" CUSTOMER ACKNOWLEDGES RECEIPT OF \\n" +
									" GOODS AND/OR SERVICES IN THE AMOUNT \\n" +
									" OF THE TOTAL SHOWN HEREON AND AGREES \\n" +
									" TO PERFORM THE OBLIGATIONS SET FORTH \\n" +
									" BY THE CUSTOMER`S AGREEMENT WITH THE \\n" +
									" ISSUER\\n" +
									"          APPROVED          ";
			MainActivity.emailCopy = tempEmail;
			//CUSTOMER COPY
			String tempCCopy="TSYS Acquiring Solutions \n 100 Example Drive \n    Anytown, AZ 00000        \n" +
			MainActivity.postData.getDateTime()+"\n" +
					"OPERATOR ID :Demo\n        CREDIT - SALE        \n" +
					"CARD # : **** **** **** "+truncatedCCNo+"\n" +
					"CARD TYPE : "+strCreditCardNo+"\n      REF # : "+transID+"\n" +
							"AUTH CODE : ABC01\n" +
							"Subtotal:                     $"+MainActivity.getAmount(""+(refAmt/100))+"\n" +
							"Tip:                          $"+MainActivity.getAmount(""+(refTip/100))+"\n"+
							"Total:                        $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\n"+
							"\n\n" +
							"CUSTOMER ACKNOWLEDGES RECEIPT OF \n" +
							" GOODS AND/OR SERVICES IN THE AMOUNT \n" +
							" OF THE TOTAL SHOWN HEREON AND AGREES \n" +
							" TO PERFORM THE OBLIGATIONS SET FORTH \n" +
							" BY THE CUSTOMER`S AGREEMENT WITH THE \n" +
							" ISSUER\n" +
							"          APPROVED          \n" +
							"        Customer Copy        ";
			// The customer copy uses real line breaks and shows the last four digits and card type
			// name; the merchant copy below adds a signature line. REF # on every copy is the
			// transID from the last demoMode call.
			MainActivity.customerCopy=tempCCopy;
			
			//MERCHANT COPY
			String tempMCopy="TSYS Acquiring Solutions \n 100 Example Drive \n    Anytown, AZ 00000        \n" +
			MainActivity.postData.getDateTime()+"\n" +
					"OPERATOR ID :Demo\n        CREDIT - SALE        \n" +
					"CARD # : **** **** **** "+truncatedCCNo+"\n" +
					"CARD TYPE : "+strCreditCardNo+"\n      REF # : "+transID+"\n" +
							"AUTH CODE : ABC01\n" +
							"Subtotal:                     $"+MainActivity.getAmount(""+(refAmt/100))+"\n" +
							"Tip:                          $"+MainActivity.getAmount(""+(refTip/100))+"\n"+
							"Total:                        $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\n"+
							"\n" +
							"Signature :\n__________________________\n" +
							"\n\n" +
							"CUSTOMER ACKNOWLEDGES RECEIPT OF \n" +
							" GOODS AND/OR SERVICES IN THE AMOUNT \n" +
							" OF THE TOTAL SHOWN HEREON AND AGREES \n" +
							" TO PERFORM THE OBLIGATIONS SET FORTH \n" +
							" BY THE CUSTOMER`S AGREEMENT WITH THE \n" +
							" ISSUER\n" +
							"          APPROVED          \n" +
							"        Merchant Copy        ";
			MainActivity.merchantCopy=tempMCopy;
			}
			else if(MainActivity.GATEWAY==MainActivity.PRODUCTION)
			{
			// The same three texts as the UAT branch, with a different header block and operator
			// spacing.
			String tempEmail="IFX TEST MOBILE PASS    \\n      100 SAMPLE COURT       \\n     ANYTOWN CA 00000     \\n" +
			MainActivity.postData.getDateTime()+"\\n" +
							"OPERATOR ID : Demo\\n        CREDIT - SALE        \\n" +
							"CARD # : **** **** **** ****\\n" +
							"CARD TYPE : ****\\n      REF # : "+transID+"\\n" +
									"AUTH CODE : ABC01\\n" +
									"Subtotal:                       $"+MainActivity.getAmount(""+(refAmt/100))+"\\n" +
									"Tip:                            $"+MainActivity.getAmount(""+((refTip)/100))+"\\n"+
									"Total:                          $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\\n"+
									"\\n\\n" +
									"CUSTOMER ACKNOWLEDGES RECEIPT OF \\n" +
									" GOODS AND/OR SERVICES IN THE AMOUNT \\n" +
									" OF THE TOTAL SHOWN HEREON AND AGREES \\n" +
									" TO PERFORM THE OBLIGATIONS SET FORTH \\n" +
									" BY THE CUSTOMER`S AGREEMENT WITH THE \\n" +
									" ISSUER\\n" +
									"          APPROVED          ";
			MainActivity.emailCopy = tempEmail;
			//CUSTOMER COPY
			String tempCCopy="IFX TEST MOBILE PASS    \n      100 SAMPLE COURT       \n     ANYTOWN CA 00000     \n" +
			MainActivity.postData.getDateTime()+"\n" +
					"OPERATOR ID : Demo\n        CREDIT - SALE        \n" +
					"CARD # : **** **** **** "+truncatedCCNo+"\n" +
					"CARD TYPE : "+strCreditCardNo+"\n      REF # : "+transID+"\n" +
							"AUTH CODE : ABC01\n" +
							"Subtotal:                     $"+MainActivity.getAmount(""+(refAmt/100))+"\n" +
							"Tip:                          $"+MainActivity.getAmount(""+(refTip/100))+"\n"+
							"Total:                        $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\n"+
							"\n\n" +
							"CUSTOMER ACKNOWLEDGES RECEIPT OF \n" +
							" GOODS AND/OR SERVICES IN THE AMOUNT \n" +
							" OF THE TOTAL SHOWN HEREON AND AGREES \n" +
							" TO PERFORM THE OBLIGATIONS SET FORTH \n" +
							" BY THE CUSTOMER`S AGREEMENT WITH THE \n" +
							" ISSUER\n" +
							"          APPROVED          \n" +
							"        Customer Copy        ";
			MainActivity.customerCopy=tempCCopy;
			
			//MERCHANT COPY
			String tempMCopy="IFX TEST MOBILE PASS    \n      100 SAMPLE COURT       \n     ANYTOWN CA 00000     \n" +
			MainActivity.postData.getDateTime()+"\n" +
					"OPERATOR ID : Demo\n        CREDIT - SALE        \n" +
					"CARD # : **** **** **** "+truncatedCCNo+"\n" +
					"CARD TYPE : "+strCreditCardNo+"\n      REF # : "+transID+"\n" +
							"AUTH CODE : ABC01\n" +
							"Subtotal:                     $"+MainActivity.getAmount(""+(refAmt/100))+"\n" +
							"Tip:                          $"+MainActivity.getAmount(""+(refTip/100))+"\n"+
							"Total:                        $"+MainActivity.getAmount(""+((refAmt+refTip)/100))+"\n"+
							"\n" +
							"Signature :\n__________________________\n" +
							"\n\n" +
							"CUSTOMER ACKNOWLEDGES RECEIPT OF \n" +
							" GOODS AND/OR SERVICES IN THE AMOUNT \n" +
							" OF THE TOTAL SHOWN HEREON AND AGREES \n" +
							" TO PERFORM THE OBLIGATIONS SET FORTH \n" +
							" BY THE CUSTOMER`S AGREEMENT WITH THE \n" +
							" ISSUER\n" +
							"          APPROVED          \n" +
							"        Merchant Copy        ";
			MainActivity.merchantCopy=tempMCopy;
			}
		}
}
