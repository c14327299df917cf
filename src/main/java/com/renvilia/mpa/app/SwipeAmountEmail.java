/*
 * Runs the card-swipe payment page inside MainActivity. It binds the amount, zip code, tip, e-mail
 * and receipt-type fields, checks them in isValid, and copies them into MainActivity's static bean
 * through setBean. It then posts a sale request on a worker thread and handles the reply back on
 * the UI thread. The parsed response code picks the next page, and an approved sale can trigger a
 * second request for an e-mail receipt. In demo mode the reply is replaced by a locally built
 * approved response, and receipt texts are written into MainActivity's static copy fields. The
 * activity's `_isSwipeByIDTech` flag chooses the receipt list, the card fields stored, the request
 * builder and which spinner position means no receipt; it is cleared after each reply.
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
import android.view.ViewGroup.LayoutParams;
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
 * Page ids such as SWIPE_SIGNATURE_PAGE and TRANSACTION_SUMMARY_PAGE are used unqualified, and the
 * class declares no such fields, so they come from Constants. Transaction data is not kept here
 * but in MainActivity.bean, which other pages read after setBean has written it.
 */
public class SwipeAmountEmail implements Constants{
	/**
	 * View references are filled by loadPage from the activity's current layout; they stay null if
	 * loadPage fails before reaching them.
	 */
	Button btnPrevious,btnProcessPayment;
	EditText txtZipcode,txtAmount,txtTips,mailField;
	Spinner  ddbEmail;
	/**
	 * The adapter for fetching the receiptype in spinner
	 */
	ArrayAdapter<CharSequence> ReceiptArray=null;
	/**
	 * The adapter for fetching the sale options in spinner
	 */
	ArrayAdapter<CharSequence> saleAdapter=null;
	/**
	 * A custom Spinner that helps in selecting process-type
	 */
	ExtendedSpinner processType;
	/**
	 * The random transaction id used in demo mode
	 */
	int transID=0; 
	/**
	 * Owner activity: every view lookup, dialog, progress indicator and page switch goes through
	 * it.
	 */
	private final MainActivity mainactivity;
	
	/**
	 * The page is wired as soon as the object is built, so the activity must already show the
	 * layout holding these view ids.
	 */
	public SwipeAmountEmail(MainActivity mainactivity) {
		this.mainactivity =mainactivity;
		loadPage();
    }
	/**
     * Loads the swipe amount and e-mail page and sets up its listeners
     */
	public void loadPage(){
		// Any exception while wiring is logged and swallowed, so a missing view leaves the later
		// fields and listeners unset rather than crashing the activity.
		try{
			// Outside demo mode the demo label is hidden. In demo mode the demo row fills the
			// parent but gets a bottom margin of screen height minus 20, leaving a strip at the
			// top; for a height of 800 the margin is 780.
			if(mainactivity.MODE!=MainActivity.DEMO_MODE){
				TextView demoMode=(TextView)mainactivity.findViewById(R.id.demomode);
				demoMode.setVisibility(TextView.INVISIBLE);
			} else {
				TableRow demoRow=(TableRow)mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				int height = mainactivity.getScreeHeight()-20;
				param.setMargins(0, 0, 0, height);
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER );
			}
			txtZipcode=(EditText)mainactivity.findViewById(R.id.txtSwipeZipcode);
			txtAmount=(EditText)mainactivity.findViewById(R.id.txtSwipeAmount);
			txtTips=(EditText)mainactivity.findViewById(R.id.txtSwipeTips);
			mailField=(EditText)mainactivity.findViewById(R.id.swipeEmail);
			// IME Next moves focus in a fixed chain: zip, then amount, then tips, then e-mail.
			// Returning true consumes the action, so the system's own next-focus choice is not
			// used.
			txtZipcode.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtAmount.requestFocus();
						handled = true;
	                }			
	                return handled;
				}
			});
			/**For partial payment*/
			if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){	//Partial
				float requestAmount=Float.parseFloat(MainActivity.bean.getRb_transactionAmount());
				float partialAmount=Float.parseFloat(MainActivity.bean.getRb_amount());
				float remainingAmount=requestAmount-partialAmount;
				// US locale and grouping off keep the text a plain decimal such as "1234.5" rather
				// than "1,234.5", which the amount pattern in isValid would reject. At most two
				// fractional digits are kept.
				NumberFormat nf = DecimalFormat.getInstance(Locale.US);
		        nf.setMaximumFractionDigits(2);
		        nf.setGroupingUsed(false);
		        txtAmount.setText(nf.format(remainingAmount));
		        
		        float tip=0;
				if(MainActivity.bean.getRb_RequestedTip()!=null && !MainActivity.bean.getRb_RequestedTip().equals("")){
					tip=Float.parseFloat(MainActivity.bean.getRb_RequestedTip());
				} 
				// The tip text comes from float concatenation, so a missing tip shows as "0.0" and
				// "2" shows as "2.0".
				txtTips.setText(""+tip);
			}
			
			txtAmount.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtTips.requestFocus();
						handled = true;
	                }			
	                return handled;
				}
			});
			txtTips.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						mailField.requestFocus();
						handled = true;
	                }			
	                return handled;
				}
			});
			// Returning false leaves every editor action on the e-mail field to the default
			// handling.
			mailField.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                return false;
				}
			});
			final Button addressbook=(Button)mainactivity.findViewById(R.id.btnAddressbook);
			addressbook.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the system contact picker. Its result goes to MainActivity's
					// onActivityResult under the PICK_CONTACT request code.
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					mainactivity.startActivityForResult(intent, MainActivity.PICK_CONTACT);
				}
			});
			// Version "1.0" hides the contact picker button.
			if(MainActivity.VERSION_NO.equals("1.0")){
				addressbook.setVisibility(Button.GONE);	
			}
			/************Setting Dummy data*************/
			if(MainActivity.SET_DUMMY_DATA){
				mailField.setText("test.user@mail.example");
			}
			// The UniMag branch loads the two-item list (0 = e-mail receipt, 1 = none). In both
			// branches the item layout depends only on whether the screen height is 1280.
			ddbEmail=(Spinner)mainactivity.findViewById(R.id.swipeReceiptType);
			MainActivity.showLog("_isSwipeByIDTech ::"+mainactivity._isSwipeByIDTech);
			// Only the selected list and the flag differ here; createFromResource reads the string
			// array into the adapter that fillData and setBean later read back by text.
			if(mainactivity._isSwipeByIDTech){
				if(mainactivity.getScreeHeight()==1280){
					ReceiptArray =  ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array2, R.layout.my_spinner_text);
				}else{
					ReceiptArray =  ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array2, android.R.layout.simple_spinner_item);
				}
			}else{
				if(mainactivity.getScreeHeight()==1280){
					ReceiptArray =  ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array1, R.layout.my_spinner_text);
				}else{
					ReceiptArray =  ArrayAdapter.createFromResource(mainactivity,R.array.Receipt_Array1, android.R.layout.simple_spinner_item);
				}
			}
			ReceiptArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddbEmail.setAdapter(ReceiptArray);
			// Choosing the "none" entry disables and clears the e-mail field and makes the contact
			// button unclickable. That entry is position 1 when the flag is set and position 2
			// otherwise. Any other choice makes them editable again without restoring the cleared
			// text.
			ddbEmail.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent,View v, int position, long id) {
					((TextView)v).setTextColor(Color.BLACK);
					if(mainactivity._isSwipeByIDTech){
						if(position==1){
							mailField.setFocusable(false);
							mailField.setFocusableInTouchMode(false);
							mailField.setText("");
							addressbook.setClickable(false);
						}
						else{
							mailField.setFocusable(true);
							mailField.setFocusableInTouchMode(true);
							addressbook.setClickable(true);
						}
					}else{
						if(position==2){//None
							mailField.setFocusable(false);
							mailField.setFocusableInTouchMode(false);
							mailField.setText("");
							addressbook.setClickable(false);
						}else{
							mailField.setFocusable(true);
							mailField.setFocusableInTouchMode(true);
							addressbook.setClickable(true);
						}
						
					}
				}
		        public void onNothingSelected(AdapterView<?> parent) {
		        	
		        }
		    });
			
			// mapItemData pairs a key with the display text of each adapter item. setBean later
			// converts the selected text back to "SALE" or "AUTHONLY" through getMetaItemKey, so
			// the first two entries of SaleOptionsArray must stay in that order.
			processType = (ExtendedSpinner)mainactivity.findViewById(R.id.swipeProcessType);
			saleAdapter = ArrayAdapter.createFromResource(mainactivity,R.array.SaleOptionsArray
					, android.R.layout.simple_spinner_item);
			saleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			processType.mapItemData("SALE", saleAdapter.getItem(0));
			processType.mapItemData("AUTHONLY", saleAdapter.getItem(1));
			processType.setSelection(0);
			processType.setAdapter(saleAdapter);
			processType.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent,View v, int position, long id) {
					((TextView)v).setTextColor(Color.BLACK);
				}
			    public void onNothingSelected(AdapterView<?> parent) {
			         // Do nothing.
			    }
			});
			// The bean is filled before the page switch so the signature page reads the current
			// form values; nothing changes if validation fails.
			Button btnSignature=(Button)mainactivity.findViewById(R.id.btnSignature);
			btnSignature.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					if(isValid()){
						SwipeAmountEmail.this.setBean();
						mainactivity.hideKeyboard(mailField);
						MainActivity.setCurrentPage(SWIPE_SIGNATURE_PAGE);
						mainactivity.setViewToDisplayablePage();
					}
				}
			});
			if(MainActivity.VERSION_NO.equals("1.0")){
				btnSignature.setVisibility(Button.GONE);
			}
			btnProcessPayment=(Button)mainactivity.findViewById(R.id.btnSwipeProcessPayment);
			// Sends the sale straight from this page, skipping the signature page.
			btnProcessPayment.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mainactivity.hideKeyboard(mailField);
					sendProcessPaymentRQ();
				}
			});
			// Version "1.0" shows this button and hides the signature and contact buttons. Version
			// "1.1" hides this button, leaving the signature button as the way on.
			if(MainActivity.VERSION_NO.equals("1.0")){
				btnProcessPayment.setVisibility(Button.VISIBLE);
			}else if(MainActivity.VERSION_NO.equals("1.1")){
				btnProcessPayment.setVisibility(Button.GONE);
			}
			/*********** For Edit Data ************/
			if(MainActivity.isNext){
				fillData();
			}
		}catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in Load SwipeAmountEmail ::"+e.getMessage());
		}
	}
	/**
     * This method fills the all Edited data which was already filled by user
     */
	private void fillData(){
    	try{
        	txtZipcode.setText(MainActivity.bean.getRb_Zipcode());
	        txtAmount.setText(MainActivity.bean.getRb_amount());
	        txtTips.setText(MainActivity.bean.getRb_Tips());
	        ddbEmail.setSelection(ReceiptArray.getPosition(MainActivity.bean.getRb_receiptType()));
	        mailField.setText(MainActivity.bean.getRb_email());
	        MainActivity.isNext=false;
	    }catch(Exception e){
	        MainActivity.showLog("Error in Enter Amount fillData()::"+e.toString());
	    }
	}
	/**
	 * Copies the form into the shared bean. With this reader, card number, holder name and type
	 * are blanked. Otherwise they come from the swiped track data, with the card type taken from
	 * index 1 of getCardType. Both amount fields take the same text. The current RenviLia
	 * transaction id becomes the original transaction id.
	 */
	protected void setBean(){
		if(mainactivity._isSwipeByIDTech){
			MainActivity.bean.setRb_CCNumber("");
			MainActivity.bean.setRb_cardHolderName("");
			MainActivity.bean.setRb_cardType("");
			MainActivity.bean.setRb_transactionAmount(txtAmount.getText().toString());
			MainActivity.bean.setRb_Zipcode(txtZipcode.getText().toString());
			MainActivity.bean.setRb_amount(txtAmount.getText().toString());
			MainActivity.bean.setRb_Tips(txtTips.getText().toString());
			MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
			MainActivity.bean.setRb_email(mailField.getText().toString());
			MainActivity.bean.setRb_transactionMode(MainActivity.CURR_SAVED_TRANSACTION_MODE);
			MainActivity.bean.setRb_transactionType(processType.getMetaItemKey(processType.getSelectedItem().toString()).toString());
			MainActivity.bean.setRb_originalTransID(MainActivity.bean.getRb_renviLiaTransID());
		}else{
			String strCardType[] = CreditCard.getCardType(MainActivity.trackData.getCCNumber());
			MainActivity.bean.setRb_CCNumber(MainActivity.trackData.getCCNumber());
			MainActivity.bean.setRb_cardHolderName(MainActivity.trackData.getCardHolderName());
			MainActivity.bean.setRb_cardType(strCardType[1]);

			// Only this branch copies the raw track data; the other branch leaves Track1 and
			// Track2 in the bean unchanged.
			MainActivity.bean.setRb_Track1(MainActivity.trackData.getTrack1());
			MainActivity.bean.setRb_Track2(MainActivity.trackData.getTrack2());

			MainActivity.bean.setRb_transactionAmount(txtAmount.getText().toString());
			MainActivity.bean.setRb_Zipcode(txtZipcode.getText().toString());
			MainActivity.bean.setRb_amount(txtAmount.getText().toString());
			MainActivity.bean.setRb_Tips(txtTips.getText().toString());
			MainActivity.bean.setRb_receiptType(ddbEmail.getSelectedItem().toString());
			MainActivity.bean.setRb_email(mailField.getText().toString());
			MainActivity.bean.setRb_transactionMode(MainActivity.CURR_SAVED_TRANSACTION_MODE);
			MainActivity.bean.setRb_transactionType(processType.getMetaItemKey(processType.getSelectedItem().toString()).toString());
			MainActivity.bean.setRb_originalTransID(MainActivity.bean.getRb_renviLiaTransID());
		}
	}

	/**
	 * Returns false at the first failed check and shows one alert naming the faulty field; it
	 * returns true only when zip, amount and e-mail all pass.
	 */
	protected boolean isValid(){
		boolean isValid=false;
		MainActivity.getAmount(MainActivity.bean.getRb_amount());

		if(!(MainActivity.bean.getRb_Tips().equals("")) && Float.parseFloat(MainActivity.bean.getRb_Tips())!=0){
			float amt = Float.parseFloat(MainActivity.getAmount(MainActivity.bean.getRb_transactionAmount()));
			float tipAmt = Float.parseFloat(MainActivity.getAmount(MainActivity.bean.getRb_Tips()));
			float amountTips = amt+tipAmt;
			String amount=""+amountTips;
        }
		
		// Zip rules: empty passes; five characters pass; nine must contain no hyphen; ten must
		// have a hyphen at index 5, as in "12345-6789". Any other length fails. Only length and
		// hyphen placement are checked, not digits.
		int codeLength=txtZipcode.getText().toString().length();
        if(!(txtZipcode.getText().toString().equals(""))){
        	if(codeLength==10){
        		if(txtZipcode.getText().toString().charAt(5)!='-'){
        			MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_zipInvalidErrMsg,"OK",txtZipcode);
        			return isValid;
        		}
        	}else if(codeLength==9){
        		if(!(txtZipcode.getText().toString().indexOf('-')==-1)){
        			MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_zipInvalidErrMsg,"OK",txtZipcode);
        			return isValid;
        		}
        	}else if(codeLength!=5){
        		MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_zipInvalidErrMsg,"OK",txtZipcode);
    			return isValid;
        	}
        }
		// An empty amount or "0" is rejected first. Values such as "0.00" are caught by the numeric
		// check; text that is not a plain decimal number, such as "." or "-5", before it.
		if(txtAmount.getText()==null || txtAmount.getText().toString().equals("") || txtAmount.getText().toString().equals("0")){
            MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_amoutErrMsg,"OK",txtAmount);
        }else if(!(txtAmount.getText()==null || txtAmount.getText().toString().equals("")) && (!txtAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+") || Float.parseFloat(txtAmount.getText().toString())<=0)){
            MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_amoutErrMsg,"OK",txtAmount);
        }else{
        	// The e-mail must pass validation unless "no receipt" is selected: position 1 with the
        	// UniMag reader, position 2 otherwise.
        	if(mainactivity._isSwipeByIDTech){
        		if(ddbEmail.getSelectedItemPosition()!=1 && !(MainActivity.emailValidation(mailField.getText().toString()))){
	            	MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_emailErrMsg,"OK",mailField);
	            }else{
	            	isValid = true;
	            }
	        }else{
	        	if(ddbEmail.getSelectedItemPosition()!=2 && !(MainActivity.emailValidation(mailField.getText().toString()))){
	            	MainActivity.showAlert(mainactivity,"Alert!", R.string.saleamount_emailErrMsg,"OK",mailField);
	            }else{
	            	isValid = true;
	            }
	        }
        }
		return isValid;
	}

	/**
	 * Must be called on the UI thread, because the Handler binds to the calling thread's looper
	 * and _showInUI is posted back through it. The network call runs on a new thread so the UI
	 * stays responsive behind the progress indicator.
	 */
	public void sendProcessPaymentRQ(){
		try{
				if(isValid()){
				setBean();
				final ConnectNetwork_Post load=new ConnectNetwork_Post();
				String connMsg=mainactivity.getResources().getText(R.string.conn_msg3).toString();
				mainactivity.startProgress(connMsg);
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable(){
					public void run(){
						_showInUI(load);
					}
				};
				new Thread (){
					public void run (){
						_doInBackgroundPost(load);
						// Posted only after _doInBackgroundPost returns, so _showInUI reads the
						// reply only once the request has finished.
						uiThreadCallback.post(runInUIThread);
					}
				}.start ();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Error in sendProcessPaymentRQ()::"+e.toString());
		}
	}

	/**
	 * Runs on the worker thread. The flag chooses between the two sale request builders of
	 * postData, both sent to BASEURL.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load){
		MainActivity.showLog("_isSwipeByIDTech ::"+mainactivity._isSwipeByIDTech);
		if(mainactivity._isSwipeByIDTech){
			load.start(MainActivity.BASEURL, MainActivity.postData.createIDTechSaleRequest());
	  	}else{
	  		load.start(MainActivity.BASEURL, MainActivity.postData.createSaleRequest());
	  	}
	}

	/**
	 * The last stored external id record supplies the id used to mark the record or to queue a
	 * reversal. The stored value has the form "id#flag", and only the part before '#' is kept.
	 * With no records, the id and row stay empty.
	 */
	public void _showInUI(ConnectNetwork_Post load){
		try{
			boolean isEmailSending=false;
			
			
			byte[] data =load.getData();
			String strCurrExID="";
			String strRecord="";
			String rowId = "";
		    	MainActivity.mDbExternalIDInfo.open();
		    	   Cursor c = MainActivity.mDbExternalIDInfo.fetchAllRecords();
		    	   if (c.moveToLast()){
		    		   rowId = c.getString(c.getColumnIndex("_id"));
		    		   strRecord = c.getString(c.getColumnIndex("externalid"));
		    		   strRecord = TrackData.split('#',strRecord)[0];
		    		   strCurrExID = strRecord;
		    	   }
		    	   c.close();
		    	MainActivity.mDbExternalIDInfo.close();
			// Demo mode replaces whatever the network returned, so the flow below always sees an
			// approved reply there.
			if(MainActivity.MODE==MainActivity.DEMO_MODE) {
				data=demoMode(data);
			}
			
			if(data!=null){
				// A reply whose connection id is no longer the current one is dropped before
				// parsing, leaving the bean and page untouched.
				if(MainActivity.currentConnection_ID != load.getConnection_ID()){
		    		return;
		    	}
				ByteArrayInputStream bais=new ByteArrayInputStream(data);
				Parser parser=new Parser();
				// Parsing fills MainActivity.bean, including the response code read just below.
				parser.parse(bais);
				
				// Except for a partial approval, the external id record is rewritten as "id#true".
				// A "0002" reply leaves it for sendPartialEmail to mark later.
				if(!MainActivity.bean.getRb_ResponceCode().equals("0002")){
					if(!strCurrExID.equals("")){
						MainActivity.mDbExternalIDInfo.open();  
						strRecord = strCurrExID+"#true";
						MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId),new String[]{strRecord});
						MainActivity.mDbExternalIDInfo.close();
					}
				}
				MainActivity.bean.deleteCardData("");
				// Page choice: "0000" stays on the summary page, "0002" ends on the partial page,
				// and any other code ends on the unsuccessful page. The last setCurrentPage wins.
				MainActivity.setCurrentPage(TRANSACTION_SUMMARY_PAGE);
				if(!(MainActivity.bean.getRb_ResponceCode().equals("0000"))){
					MainActivity.setCurrentPage(SWIPE_TRANSACTION_UNSUCCESSFUL_PAGE);
				
					if(MainActivity.bean.getRb_ResponceCode().equals("0002")){
						MainActivity.setCurrentPage(TRANSACTION_PARTIALLY_AUTHORIZED);
					}
				} else{
					mainactivity.saveSignature();
					// With the flag set, only position 0 sends the receipt e-mail, and the top
					// dialog is posted either way. Otherwise every position except 2 sends it,
					// with printing disabled only at position 0.
					if(mainactivity._isSwipeByIDTech){
						/** By Default 0th SHOULD be SEND RECEIPT*/
						if(ddbEmail.getSelectedItemPosition()==0){
		            	    MainActivity.isPrintEnable=false;
		            	    isEmailSending=true;
		    				sendEmailRQ();
		            	}
						mainactivity.uniMagHandler.post(mainactivity.doShowTopDailog);
					}else{
						if(ddbEmail != null && ddbEmail.getSelectedItemPosition()!=2){
		            	    if(ddbEmail.getSelectedItemPosition()==0){
		            	    	MainActivity.isPrintEnable=false;
		                    }
		            	    isEmailSending=true;
		    				sendEmailRQ();
		    				mainactivity.uniMagHandler.post(mainactivity.doShowTopDailog);
						}
					}
				}
			} else{
				// No reply data: a reversal job for the current external id is queued, and the
				// error text from the connection becomes the confirmation message.
				MainActivity.jobReverseRequest.addJob(new JobReverseRequest(
						MainActivity.BASEURL, MainActivity.postData.createReversalRequest(strCurrExID),strCurrExID));
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message=load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}
			mainactivity._isSwipeByIDTech = false;
			// When a receipt e-mail was started, the page switch is left to sendEmailRQ's
			// callback; otherwise it happens here. In demo mode the receipt copies are written
			// first.
			if(load != null && !isEmailSending){
				if(MainActivity.MODE==MainActivity.DEMO_MODE) setEmailCopy();
				mainactivity.setViewToDisplayablePage();	
			}
		}catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Error in SaleEnterAmountEmail__showInUI::"+e.toString());
		}
	}
	
	/**
	 * After a partial approval, marks the last external id record as "id#true", as _showInUI does
	 * for other replies. It then sends the receipt unless position 2 is selected, whatever the
	 * flag; position 0 also disables printing.
	 */
	public void sendPartialEmail() {
		String strCurrExID="";
		String strRecord="";
		String rowId = "";
		MainActivity.mDbExternalIDInfo.open();
   	   Cursor c = MainActivity.mDbExternalIDInfo.fetchAllRecords();
   	   if (c.moveToLast()){
   		   rowId = c.getString(c.getColumnIndex("_id"));
   		   strRecord = c.getString(c.getColumnIndex("externalid"));
   		   strRecord = TrackData.split('#',strRecord)[0];
   		   strCurrExID = strRecord;
   	   }
   	   c.close();
   	MainActivity.mDbExternalIDInfo.close();
	   	
		if(!strCurrExID.equals("")){
			MainActivity.mDbExternalIDInfo.open();  
			strRecord = strCurrExID+"#true";
			MainActivity.mDbExternalIDInfo.updateRecord(new Long(rowId),new String[]{strRecord});
			MainActivity.mDbExternalIDInfo.close();
		}
		if(ddbEmail != null && ddbEmail.getSelectedItemPosition()!=2){
			MainActivity.showLog("--- Sending Email ---");
			if(ddbEmail.getSelectedItemPosition()==0){
				MainActivity.isPrintEnable=false;
	        }
			sendEmailRQ();
		}
	}
	
	/**
	 * Runs the form checks again and only reuses an already started progress indicator, so it is
	 * meant to follow a sale request. The display update is posted through a Handler bound to the
	 * calling thread once the request has finished.
	 */
	public void sendEmailRQ(){
		try{
			if(isValid()){
				final ConnectNetwork_Post load=new ConnectNetwork_Post(true);
				String connMsg=mainactivity.getResources().getText(R.string.conn_msg4).toString();
				mainactivity.setMessageToStartedProgress(connMsg);
				if(MainActivity.MODE==MainActivity.DEMO_MODE) setEmailCopy();
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						mainactivity.setViewToDisplayablePage();
					}
				};
				new Thread (){
					public void run (){
						_sendEmailInBackground(load);
						uiThreadCallback.post(runInUIThread);
					}
				}.start ();
			}
		}catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Error in sendEmailRQ()::"+e.toString());
		}
	}
	
	/**
	 * Runs on the worker thread started by sendEmailRQ.
	 */
	public void _sendEmailInBackground(ConnectNetwork_Post load){
		load.start(MainActivity.BASEURL, MainActivity.postData.createReceiptRequest());
	}

	/**
	 * Builds an approved reply and ignores the data passed in. The amount and tip become
	 * hundredths as float text; for example, "21.5" becomes "2150.0". An empty tip is left as
	 * entered.
	 */
	public byte[] demoMode(byte[] data){
		String cardType=MainActivity.bean.getRb_actualTransactionType();
		MainActivity.bean.getRb_cardHolderName();
		String amount=txtAmount.getText().toString();
		float famount = (Float.parseFloat(amount))*100;
		amount = ""+famount;
	    String tip = MainActivity.bean.getRb_Tips();
	    if(tip!=null && !tip.equals("")){
	        float ftip = (Float.parseFloat(tip))*100;    
	        tip = ""+ftip;
	    }

		// Card type comes from index 1 of getCardType on the stored card number.
		String[] cardTypeAry = CreditCard.getCardType(MainActivity.bean.getRb_CCNumber());
		cardType=cardTypeAry[1];
		// nextInt with a bound returns 0 to bound minus 1. transID is kept in the field so
		// setEmailCopy can print it as the reference number.
		transID = new Random().nextInt(100000);
		if(transID<0){
			transID=-transID;
	    }
		int taskID = new Random().nextInt(10000);
		if(taskID<0){
			taskID=-taskID;
	    }
		String demoResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><CardRS><Status><Code>0000</Code><Message>Approved</Message><Severity>INFO</Severity><Component>TsysAdapter</Component><Host_ResponseCode>00</Host_ResponseCode><Auth_Code>TAS207</Auth_Code><Reference_Number>"+transID+"</Reference_Number><Host_Ref_Number>105402502736</Host_Ref_Number></Status><Device_Info><Merchant_ID>DEMOMERCHANT01</Merchant_ID><Device_ID>DEMODEVICE01</Device_ID><Device_Type>MOBILE_PASS</Device_Type><Version>000659|G110</Version><Operator>DemoUser01</Operator><Password>PASSWORD_PLACEHOLDER</Password></Device_Info><Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>AUTH</SubServiceCode><Type>SETTLE</Type><Requested_Amount>"+amount+"</Requested_Amount><Amount>"+amount+"</Amount><Fee>0</Fee><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Tax Name=\"TOTAL\">0</Tax><Tax Name=\"SALE\">0</Tax><Tax Name=\"SERVICE\">0</Tax><Tax Name=\"DUTY\">0</Tax><Time_Stamp>"+MainActivity.postData.getDateTime()+"</Time_Stamp><Transaction_ID>"+transID+"</Transaction_ID><External_Ref_Number>28519140</External_Ref_Number><Currency_Code>USD</Currency_Code><Country_Code>USA</Country_Code><Task_ID>"+taskID+"</Task_ID><Tip>"+tip+"</Tip></Transaction_Info><Transaction_Response_Info><Transaction_Code>54</Transaction_Code><Auth_Src_Code>5</Auth_Src_Code><Addr_Vrfy_Code>0</Addr_Vrfy_Code><Approval_Code>TAS207</Approval_Code><Cvv2_Vrfy_Code/><ACI>N</ACI><Market_Spec_Data/><Validation_Code>MSV0</Validation_Code><Commercial_Card>0</Commercial_Card><Visa_Card_Level>A </Visa_Card_Level><Acct_Data_Src>T</Acct_Data_Src><Host_Msg_Id/><Network_Id_Code/><Sys_Trace_Audit_Number>22####</Sys_Trace_Audit_Number><External_Transaction_ID>000000000048097</External_Transaction_ID><Sequence_Number>105402502736</Sequence_Number><Proc_Merchant_Id>888000002551</Proc_Merchant_Id><Processor_Term>71005270</Processor_Term><External_TimeStamp>02/22/2011 18:35:25</External_TimeStamp><External_Local_TimeStamp>02/22/2011 18:35:25</External_Local_TimeStamp></Transaction_Response_Info><Card_Info><Type>"+cardType+"</Type><ExpirationDate>"+"201103"+"</ExpirationDate><CVV2_Availability>NOT_PRESENT</CVV2_Availability><Billing_Address><ZipCode/><StreetAddress/><City/><Phone/></Billing_Address><Entry_Mode>MANUAL</Entry_Mode><Cardholder>PRESENT</Cardholder></Card_Info><Receipt><Line Type=\"CustomerCopy\"> Example Software Ltd \n100 EXAMPLE STREET\n        SPRINGFIELD CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        </Line><Line Type=\"MerchantCopy\"> Example Software Ltd \n100 EXAMPLE STREET\n        SPRINGFIELD CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00\n\nSignature :\n__________________________\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        </Line><Line Type=\"EmailCopy\"> Example Software Ltd \n100 EXAMPLE STREET\n        SPRINGFIELD CA 00000        \n02/22/2011 18:35:25\nOPERATOR ID : DemoUser01\n        CREDIT - SALE        \nCARD # : **** **** **** 1111\nCARD TYPE : VISA\n      REF # : 549846\nAUTH CODE : TAS207\nSubtotal:                       $21.00\nTip:                            $02.00\nTotal:                          $23.00\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          </Line></Receipt></CardRS></TransNox_API_Interface></InfoNox_Interface>";
		return demoResponse.getBytes();
	}
	
	/**
	 * Writes the e-mail, customer and merchant receipt texts into MainActivity's static fields.
	 * Only the UAT and PRODUCTION gateways are handled; any other gateway leaves them unchanged.
	 */
	public void setEmailCopy(){
		String cardType=MainActivity.bean.getRb_actualTransactionType();
		MainActivity.bean.getRb_cardHolderName();
		String amount=txtAmount.getText().toString();
		// Amounts go to hundredths and back: "21.5" becomes 2150.0, then 21.5 is passed to
		// getAmount. With a tip of "2", the total is (2150+200)/100 = 23.5. An empty tip counts as
		// 0.
		float famount = (Float.parseFloat(amount))*100;
	    amount = ""+famount;
	    String tip = MainActivity.bean.getRb_Tips();
	    float ftip = 0;
	    if(tip!=null && !tip.equals("")){
	        ftip = (Float.parseFloat(tip))*100;    
	        tip = ""+ftip;
	    }
	    cardType = MainActivity.bean.getRb_cardType();
	    // The stored card type code is looked up in the activity's cardType map for display; an
	    // unknown code prints as an empty string.
	    cardType = (String)mainactivity.cardType.get(cardType);
	    if(cardType==null) cardType = "";
    	String cardNo = MainActivity.bean.getRb_CCNumber();
	    // Keeps the last four digits; a stored number shorter than four characters makes substring
	    // throw.
	    cardNo = cardNo.substring((cardNo.length()-4), cardNo.length());
	   
		// The two gateway branches differ mainly in their header lines. In each, the e-mail copy
		// uses the two characters backslash and n instead of line breaks and masks the card number
		// and type. The customer and merchant copies use real newlines, show the last four digits,
		// and only the merchant copy has a signature line.
		if(MainActivity.GATEWAY==MainActivity.UAT){
			String tempEmail = "TSYS Acquiring Solutions \\n 8320 South Hardy Drive \\n    Tempe, AZ 85284        \\n"
					+MainActivity.postData.getDateTime()+"\\nOPERATOR ID :Demo\\n        CREDIT - SALE        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "+transID+"\\nAUTH CODE : ABC01\\nSubtotal:                       $"+MainActivity.getAmount(""+(famount/100))+"\\nTip:                            $"+MainActivity.getAmount(""+(ftip/100))+"\\nTotal:                          $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\\n\\n\\n CUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";
			MainActivity.emailCopy = tempEmail;
			
			String tempCCopy = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
					+MainActivity.postData.getDateTime()+"\nOPERATOR ID :Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "+cardNo+"\nCARD TYPE : "+cardType+"\n      REF # : "+transID+"\nAUTH CODE : ABC01\nSubtotal:                     $"+MainActivity.getAmount(""+(famount/100))+"\nTip:                          $"+MainActivity.getAmount(""+(ftip/100))+"\nTotal:                        $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
			MainActivity.customerCopy = tempCCopy;
			
			String tempMCopy = "TSYS Acquiring Solutions \n 8320 South Hardy Drive \n    Tempe, AZ 85284        \n"
					+MainActivity.postData.getDateTime()+"\nOPERATOR ID :Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "+cardNo+"\nCARD TYPE : "+cardType+"\n      REF # : "+transID+"\nAUTH CODE : ABC01\nSubtotal:                     $"+MainActivity.getAmount(""+(famount/100))+"\nTip:                          $"+MainActivity.getAmount(""+(ftip/100))+"\nTotal:                        $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
			MainActivity.merchantCopy = tempMCopy;
		}
		else if(MainActivity.GATEWAY==MainActivity.PRODUCTION){

			String tempEmail = "DEMO TEST MOBILE PASS    \\n      100 EXAMPLE STREET       \\n     SPRINGFIELD CA 00000     \\n"
					+MainActivity.postData.getDateTime()+"\\nOPERATOR ID : Demo\\n        CREDIT - SALE        \\nCARD # : **** **** **** ****\\nCARD TYPE : ****\\n      REF # : "+transID+"\\nAUTH CODE : ABC01\\nSubtotal:                       $"+MainActivity.getAmount(""+(famount/100))+"\\nTip:                            $"+MainActivity.getAmount(""+(ftip/100))+"\\nTotal:                          $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\\n\\n\\nCUSTOMER ACKNOWLEDGES RECEIPT OF \\n GOODS AND/OR SERVICES IN THE AMOUNT \\n OF THE TOTAL SHOWN HEREON AND AGREES \\n TO PERFORM THE OBLIGATIONS SET FORTH \\n BY THE CUSTOMER`S AGREEMENT WITH THE \\n ISSUER\\n          APPROVED          ";
			MainActivity.emailCopy = tempEmail;
			
			String tempCCopy = "DEMO TEST MOBILE PASS    \n      100 EXAMPLE STREET       \n     SPRINGFIELD CA 00000     \n"
					+MainActivity.postData.getDateTime()+"\nOPERATOR ID : Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "+cardNo+"\nCARD TYPE : "+cardType+"\n      REF # : "+transID+"\nAUTH CODE : ABC01\nSubtotal:                     $"+MainActivity.getAmount(""+(famount/100))+"\nTip:                          $"+MainActivity.getAmount(""+(ftip/100))+"\nTotal:                        $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Customer Copy        ";
			MainActivity.customerCopy = tempCCopy;
			
			String tempMCopy = "DEMO TEST MOBILE PASS    \n      100 EXAMPLE STREET       \n     SPRINGFIELD CA 00000     \n"
					+MainActivity.postData.getDateTime()+"\nOPERATOR ID : Demo\n        CREDIT - SALE        \nCARD # : **** **** **** "+cardNo+"\nCARD TYPE : "+cardType+"\n      REF # : "+transID+"\nAUTH CODE : ABC01\nSubtotal:                     $"+MainActivity.getAmount(""+(famount/100))+"\nTip:                          $"+MainActivity.getAmount(""+(ftip/100))+"\nTotal:                        $"+MainActivity.getAmount(""+((famount+ftip)/100))+"\n\nSignature :\n__________________________\n\n\nCUSTOMER ACKNOWLEDGES RECEIPT OF \n GOODS AND/OR SERVICES IN THE AMOUNT \n OF THE TOTAL SHOWN HEREON AND AGREES \n TO PERFORM THE OBLIGATIONS SET FORTH \n BY THE CUSTOMER`S AGREEMENT WITH THE \n ISSUER\n          APPROVED          \n        Merchant Copy        ";
			MainActivity.merchantCopy = tempMCopy;
		}
	}
}
