/*
 * Drives the forced-authorization entry screen. It binds the card number field, auth code field
 * and expiry button from MainActivity, then fills them with demo values or with values already in
 * MainActivity.bean. On Next, or on the keyboard Done action, it validates the input and writes it
 * back to that shared bean. Both triggers run the same steps: isValid, then setBean, then a switch
 * to FORCE_ENTER_AMOUNT_EMAIL. Expiry is held as the button label in the form "yyyy MonthName" and
 * stored in the bean as "yyyyMM", so the label format, monthTable and arrMonth must stay in step.
 */
package com.renvilia.mpa.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.LuhnCheck;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class ForceAuthPage implements Constants{
	EditText txtCardNo;
	EditText txtAuthCode;  
	Button expiryDate;
	Button btnNext;
	private MainActivity mainactivity;
	/**
	 * Maps upper-case English month names to two-digit month numbers. The constructor fills it so
	 * that setBean and creditCardValidation can turn the expiry label into a number.
	 */
	private Hashtable monthTable = new Hashtable();
	/**
	 * Indexed by month number minus one, the reverse of monthTable; fillData uses it to rebuild
	 * the expiry label from a stored "yyyyMM" value.
	 */
	private String arrMonth[] = {	"January", 
									"February", 
									"March", 
									"April", 
									"May", 
									"June", 
									"July", 
									"August", 
									"September", 
									"October", 
									"November", 
									"December"};
	
	public ForceAuthPage(MainActivity mainactivity){
		this.mainactivity = mainactivity;
		monthTable.put("JANUARY", "01");
		monthTable.put("FEBRUARY", "02");
		monthTable.put("MARCH", "03");
		monthTable.put("APRIL", "04");
		monthTable.put("MAY", "05");
		monthTable.put("JUNE", "06");
		monthTable.put("JULY", "07");
		monthTable.put("AUGUST", "08");
		monthTable.put("SEPTEMBER", "09");
		monthTable.put("OCTOBER", "10");
		monthTable.put("NOVEMBER", "11");
		monthTable.put("DECEMBER", "12");
		// Runs after the table is filled, so it is ready before any listener or fillData can read
		// the expiry label.
		loadPage();
	}
	
	public void loadPage(){
		try {
			
			if(MainActivity.MODE != MainActivity.DEMO_MODE){
				((TextView)mainactivity.findViewById(R.id.demomode)).setVisibility(TextView.INVISIBLE);
			}else{
				TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
				// The demo row gets a bottom margin of screen height minus 20, leaving it a strip
				// about 20 pixels high at the top; for example, an 800-pixel-high screen gives a
				// margin of 780.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0, mainactivity.getScreeHeight()-20);
				demoRow.setLayoutParams(param);			
				demoRow.setGravity(Gravity.CENTER);
			}
			
			txtCardNo = (EditText)mainactivity.findViewById(R.id.txtAuthCardNo);  
			txtAuthCode = (EditText)mainactivity.findViewById(R.id.txtAuthcode);
						
			txtCardNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Only IME_ACTION_NEXT is consumed, by moving focus to the auth code; other
					// actions fall through to default handling.
					boolean handled = false;
		             if (actionId == EditorInfo.IME_ACTION_NEXT) {
		            	 txtAuthCode.requestFocus();
		                 handled = true;
		             }
		             return handled;
				}
			});
			txtAuthCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
		             if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	 mainactivity.hideKeyboard(txtAuthCode);
		            	 // Same path as the Next button: invalid input shows an alert from the
		            	 // validation methods and stays on this page, yet the Done action is still
		            	 // reported as handled.
		            	 if(isValid()){
		            		 setBean();
		            		 // After a return via Previous, this clears that flag and marks
		            		 // forward navigation before changing the page.
		            		 if(MainActivity.isPreviousClick){
		            			 MainActivity.isPreviousClick = false;
		            			 MainActivity.isNext = true;
		            		 }		            		 
		            		 MainActivity.setCurrentPage(FORCE_ENTER_AMOUNT_EMAIL);
		            		 mainactivity.setViewToDisplayablePage();
		            	  } 
		                 handled = true;
		             }
		             return handled;
				}
			});
			
			
			if(MainActivity.MODE == MainActivity.DEMO_MODE){
				// The masked card text is recognised by setBean and creditCardValidation and
				// swapped for the full demo number.
				txtCardNo.setText("XXXXXXXXXXXX1111");  
				txtAuthCode.setText("ABC01");
			}
			
			expiryDate = (Button)mainactivity.findViewById(R.id.authExpirybtn);
			Calendar c = Calendar.getInstance();
			c.get(Calendar.YEAR);   
			c.get(Calendar.MONTH);
			expiryDate.setTextColor(Color.BLACK);		
			// Gives a four-digit year, a space and the full English month name. The parsers read the
			// first four characters as the year and look up the rest in monthTable, so the text
			// must keep this shape.
			String myFormat = "%tY %tB"; 
			expiryDate.setText(String.format(Locale.US, myFormat, c, c));
			
			expiryDate.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						mainactivity.showCustomCalendar(expiryDate);						
					}
				});
			 
			btnNext = (Button)mainactivity.findViewById(R.id.btnAuthNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					mainactivity.hideKeyboard(txtAuthCode);
					if(isValid()){
	            		 setBean();
	            		 
	            		 if(MainActivity.isPreviousClick){
	            			 MainActivity.isPreviousClick = false;
	            			 MainActivity.isNext = true;
	            		 }		            		 
	            		 MainActivity.setCurrentPage(FORCE_ENTER_AMOUNT_EMAIL);
	            		 mainactivity.setViewToDisplayablePage();
	            	}
				}
			});
			// After a return via Previous, the fields are restored from the bean, overwriting the
			// demo values and the current-month expiry set above.
			if(MainActivity.isPreviousClick){
				fillData();
			}
		} catch (Exception e) {		
			e.printStackTrace();
			// A failure while binding views is logged, and the page stays partly wired.
			MainActivity.showLog("Erro in Load CreditCardDetailPage ::"+e.getMessage());
		}
	}
	
	
	 public void fillData(){
		 // Expects the bean expiry as "yyyyMM": month "06" becomes arrMonth[5], "June", and the
		 // label becomes the four-digit year, a space and "June".
		 String selectedMonth = MainActivity.bean.getRb_expiryDate().substring(4, 6);
		 String selectedYear  = MainActivity.bean.getRb_expiryDate().substring(0, 4);		 
		 selectedMonth = arrMonth[Integer.parseInt(selectedMonth) - 1];
		 txtCardNo.setText(MainActivity.bean.getRb_CCNumber());
		 
		 // The demo card number is shown masked again only in demo mode.
		 if((MainActivity.MODE == MainActivity.DEMO_MODE) && MainActivity.bean.getRb_CCNumber().equals("4111111111111111")){
			 txtCardNo.setText("XXXXXXXXXXXX1111");
	 	}
		 expiryDate.setText(selectedYear+" "+selectedMonth); 
		 txtAuthCode.setText(MainActivity.bean.getRb_hostRefNumber());
		 
	 }	 
	
	
	/**
	 * Copies the form into MainActivity.bean. Both callers run isValid first, so by this point the
	 * expiry month has already parsed as a number.
	 */
	public void setBean(){
		MainActivity.bean.setRb_actualTransactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
		String currSelectedDate = expiryDate.getText().toString();			
		String yy = currSelectedDate.substring(0, 4);
		// Everything after the four-digit year, trimmed, is taken as the month name and converted
		// through monthTable.
		String mm = currSelectedDate.substring(4, currSelectedDate.length());
		mm = mm.trim();
		if(monthTable.containsKey(mm.toUpperCase(Locale.US)))			{
			mm = monthTable.get(mm.toUpperCase(Locale.US)).toString();
		}
		String cardType="";
		String cardNo = txtCardNo.getText().toString();
		// Turns the masked demo text back into the full demo number before it is typed and stored.
		if(MainActivity.MODE == MainActivity.DEMO_MODE && txtCardNo.getText().toString().equals("XXXXXXXXXXXX1111"))	cardNo = "4111111111111111";
			
		// The card type is the second element of the CreditCard.getCardType result; an empty
		// number leaves the type empty.
		if(!cardNo.equals(""))
			cardType = CreditCard.getCardType(cardNo)[1];

		MainActivity.bean.setRb_CCNumber(cardNo);
		MainActivity.bean.setRb_cardType(cardType);
		// Stored as "yyyyMM", the form fillData reads back.
		MainActivity.bean.setRb_expiryDate(yy+""+mm);
		MainActivity.bean.setRb_hostRefNumber(txtAuthCode.getText().toString());
		MainActivity.bean.setRb_transactionMode(MainActivity.CURR_SAVED_TRANSACTION_MODE);
		MainActivity.bean.setRb_transactionType("FORCED_AUTH");
	}	
	
	private boolean isValid(){
		boolean isValid = false;
		if(creditCardValidation()){
			// The auth code only has to be non-empty. The card checks run first, so only the first
			// failing check raises an alert.
			if(txtAuthCode.getText().toString() != null && !txtAuthCode.getText().toString().equals("")){						
				isValid = true;
			}else{				
				MainActivity.showAlert(mainactivity, "Alert!", R.string.forceauth_authcodeErrMsg, "OK", txtAuthCode);
			}
		}
		return isValid;
	}
	protected boolean creditCardValidation() {		
		boolean isOk = false;
		try {
			int curYear =   Calendar.getInstance().get(Calendar.YEAR);   
			int curMonth = Calendar.getInstance().get(Calendar.MONTH);
			Calendar.getInstance().get(Calendar.DATE);
			// Calendar.MONTH counts from 0; for example, March reads 2 and becomes 3 here,
			// matching the 1 to 12 values from monthTable.
			curMonth = curMonth + 1;
		
			String currSelectedDate = expiryDate.getText().toString();			
			String yy = currSelectedDate.substring(0, 4);
			String mm = currSelectedDate.substring(4, currSelectedDate.length());
			mm = mm.trim();
			if(monthTable.containsKey(mm.toUpperCase(Locale.US)))			{
				mm = monthTable.get(mm.toUpperCase(Locale.US)).toString();
			}
							
			String strEnteredCardNumber = txtCardNo.getText().toString();
			// In demo mode, only the exact masked text is accepted; any other text containing
			// "XXXX" returns false without an alert.
			if(MainActivity.MODE == MainActivity.DEMO_MODE){
				if(txtCardNo.getText().toString().equals("XXXXXXXXXXXX1111")){
					strEnteredCardNumber = "4111111111111111";
				}else if(txtCardNo.getText().toString().contains("XXXX")){//check if contains XXXX
					return false;
				}
			}
			if (strEnteredCardNumber.equals("")) {
				MainActivity.showAlert(mainactivity, "Alert!",R.string.creditcarddetails_ccEmptyErrMsg,"OK",txtCardNo);
				return isOk;
			}

			// The number and type are written to the bean here, before the Luhn and expiry checks,
			// so the bean can hold a number that then fails those checks.
			String[] strCardType = CreditCard.getCardType(strEnteredCardNumber);					
			MainActivity.bean.setRb_CCNumber(strEnteredCardNumber);
			MainActivity.bean.setRb_cardType(strCardType[1]);
				
			if (!LuhnCheck.isValid(strEnteredCardNumber)) {						
				MainActivity.showAlert(mainactivity, "Alert!",R.string.creditcarddetails_ccInvalidErrMsg,"OK",txtCardNo);			
				return isOk;								
			}
		
			// Expiry passes if its year is after the current one, or if it is the same year with a
			// month not yet past. In March, for example, a same-year "February" gives 2 < 3 and is
			// rejected, while "March" passes.
			if(Integer.parseInt(yy) < curYear){
				MainActivity.showAlert(mainactivity, "Alert!",R.string.creditcarddetails_ccYearInvalidErrMsg,"OK",expiryDate);			
				return isOk;								
			}else{
					if(Integer.parseInt(yy) == curYear && Integer.parseInt(mm) < curMonth){
						MainActivity.showAlert(mainactivity, "Alert!",R.string.creditcarddetails_ccMonthInvalidErrMsg,"OK",expiryDate);			
						return isOk;								
					}
				}
			isOk=true;
			
		} catch (Exception e) {
			MainActivity.showAlert(mainactivity, "Alert!",R.string.creditcarddetails_ccInvalidErrMsg,"OK",txtCardNo);			
		} 
		return isOk;
	}
}
