/*
 * Shows a read-only summary of the transaction held in MainActivity.bean and routes the user on
 * from it. loadPage binds the summary views and sets the title, button visibility and margins from
 * MainActivity's current page. It then calls fillData to format the timestamp, masked card number,
 * card type name and amount. The current page also decides where each button leads, so it must be
 * set before this object is built. A failure while loading or filling is logged and leaves the
 * screen partly filled.
 */
package com.renvilia.mpa.app;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GetInfoResult implements Constants{
	
	TextView lblTitle;
	TextView txtTransId; 
	TextView txtTransDate; 
	TextView txtCardNo;  
	TextView txtCardType; 
	TextView txtAmount; 
	TextView txtAuthCode; 
	Button btnNext;
	Button btnGenerateReceipt;
	
	private MainActivity mainactivity;
	
	public GetInfoResult(MainActivity mainactivity){
		this.mainactivity = mainactivity;
		loadPage();
	}
	
	
	public void loadPage(){
		try {
			
			if(MainActivity.MODE != MainActivity.DEMO_MODE){
				((TextView)mainactivity.findViewById(R.id.demomode)).setVisibility(TextView.INVISIBLE);
			}else{
				TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0, mainactivity.getScreeHeight()-20);
				demoRow.setLayoutParams(param);			
				demoRow.setGravity(Gravity.CENTER);
			}
			
			lblTitle = (TextView)mainactivity.findViewById(R.id.summery_title);
			txtTransId = (TextView)mainactivity.findViewById(R.id.summery_transidtxt); 
			txtTransDate = (TextView)mainactivity.findViewById(R.id.summery_transdatetxt); 
			txtCardNo = (TextView)mainactivity.findViewById(R.id.summery_ccnumbertxt);  
			txtCardType = (TextView)mainactivity.findViewById(R.id.summery_cardtypetxt); 
			txtAmount = (TextView)mainactivity.findViewById(R.id.summery_amounttxt); 
			txtAuthCode = (TextView)mainactivity.findViewById(R.id.summery_authcodetxt); 
			btnNext = (Button)mainactivity.findViewById(R.id.summerybtnProceed);
			btnNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Void and refund lookups continue to their email pages; any other page
					// returns to the menu.
					if (MainActivity.getCurrentPage() == SEARCH_VOID_TRANSACTION_PAGE) {
						MainActivity.setCurrentPage(VOID_ENTER_EMAIL);
					}else if(MainActivity.getCurrentPage() == SEARCH_REFUND_TRANSACTION_PAGE){
						MainActivity.setCurrentPage(REFUND_ENTER_EMAIL);
					}else{
						MainActivity.setCurrentPage(MENU_PAGE);
					}
					mainactivity.setViewToDisplayablePage();
				}
			});
			
			btnGenerateReceipt = (Button)mainactivity.findViewById(R.id.summerybtnGenerateReceipt);
					
			btnGenerateReceipt.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Only the transaction search page leads to the report email page; every other
					// page leads to reprint email.
					if(MainActivity.getCurrentPage() == SEARCH_TRANSACTION_PAGE){	
						MainActivity.setCurrentPage(REPORT_ENTER_EMAIL);
					}else{ 
						MainActivity.setCurrentPage(REPRINT_ENTER_EMAIL);
						}
					mainactivity.setViewToDisplayablePage();
				}
			});
					
			TableRow.LayoutParams buttonParams;			
			// For void and refund lookups, the receipt button is hidden and the title is set from
			// the page. The transaction search page gets a done-style button with a left margin
			// instead.
			if(MainActivity.getCurrentPage() == SEARCH_VOID_TRANSACTION_PAGE || MainActivity.getCurrentPage() == SEARCH_REFUND_TRANSACTION_PAGE){
				btnGenerateReceipt.setVisibility(Button.INVISIBLE);
				if(MainActivity.getCurrentPage() == SEARCH_REFUND_TRANSACTION_PAGE)
					lblTitle.setText("Return Details");
				else
					lblTitle.setText("Void Details");
				}else if(MainActivity.getCurrentPage() == SEARCH_TRANSACTION_PAGE){
				lblTitle.setText("Recorded Transaction Details");
				btnNext.setBackgroundResource(R.drawable.donebutton);
				buttonParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				// The margin is picked by exact screen height in pixels; for example, 1280 gives
				// 30, and heights not listed get 3.
				if(mainactivity.getScreeHeight() == 800 || mainactivity.getScreeHeight() == 854){
					if(MainActivity.DEVICE_DENSITY == DisplayMetrics.DENSITY_MEDIUM)	buttonParams.setMargins(10, 0, 0, 0);
					else buttonParams.setMargins(10, 0, 0, 0);					
				}else if(mainactivity.getScreeHeight() == 1024){
					buttonParams.setMargins(10, 0, 0, 0);
				}else if(mainactivity.getScreeHeight() == 1280){
					buttonParams.setMargins(30, 0, 0, 0);
				}else if(mainactivity.getScreeHeight() <= 432 && mainactivity.getScreeWidth() == 240){
					buttonParams.setMargins(3, 0, 0, 0);
				}else{
					buttonParams.setMargins(3, 0, 0, 0);
				}
				btnNext.setLayoutParams(buttonParams);
			}
			Button viewSignature = (Button)mainactivity.findViewById(R.id.btnViewSignature);
			// For void and refund, the signature button gets a negative left margin chosen by
			// screen height; for example, 1024 gives -100, and unlisted heights get -80.
			if(MainActivity.getCurrentPage() == SEARCH_VOID_TRANSACTION_PAGE || MainActivity.getCurrentPage() == SEARCH_REFUND_TRANSACTION_PAGE){
				buttonParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				if(mainactivity.getScreeHeight() == 800 || mainactivity.getScreeHeight() == 854){
					if(MainActivity.DEVICE_DENSITY == DisplayMetrics.DENSITY_MEDIUM)	buttonParams.setMargins(-30, 0, 0, 0);
					else buttonParams.setMargins(-30, 0, 0, 0);					
				}else if(mainactivity.getScreeHeight() == 1024){
					buttonParams.setMargins(-100, 0, 0, 0);
				}else if(mainactivity.getScreeHeight() == 1280){
					buttonParams.setMargins(-130, 0, 0, 0);
				}else if(mainactivity.getScreeHeight() <= 432 && mainactivity.getScreeWidth() == 240){
					buttonParams.setMargins(-30, 0, 0, 0);
				}else{
					buttonParams.setMargins(-80, 0, 0, 0);
				}
				viewSignature.setLayoutParams(buttonParams);
			}		
			// The signature view is offered only on the transaction search page, and never when
			// VERSION_NO is "1.0".
			if(MainActivity.getCurrentPage() != SEARCH_TRANSACTION_PAGE)
				viewSignature.setVisibility(Button.INVISIBLE);
			viewSignature.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					MainActivity.setCurrentPage(SIGNATURE_VIEW);
					mainactivity.setViewToDisplayablePage();
				}
			});
			if(MainActivity.VERSION_NO.equals("1.0")){
				viewSignature.setVisibility(Button.INVISIBLE);
			}
			
		
			fillData();
		} catch (Exception e) {			
			e.printStackTrace();
			MainActivity.showLog("Erro in Load GetInfoResult ::"+e.getMessage());
		}
	}
		
	
	public void fillData(){
		try{
			txtTransId.setText(MainActivity.bean.getRb_renviLiaTransID());
				
				String strFullDate = MainActivity.bean.getRb_Timestamp();
				// Given "<date> 9:5:30", the text after the first colon, "5:30", still holds a
				// colon. So the seconds are cut off at the last colon, leaving "<date> 9:5". A
				// value with only hours and minutes is left as it is.
				String afterFirstColon = strFullDate.substring(strFullDate.indexOf(":")+1, strFullDate.length());
				if(afterFirstColon.indexOf(":") > -1){	//drop the seconds part
					strFullDate = strFullDate.substring(0, strFullDate.lastIndexOf(':'));	
				}
				// The last space splits date from time. In the example, the time "9:5" becomes
				// "9:05" through the minute padding and then "09:05" through the hour padding. A
				// value with no space makes lastIndexOf return -1, substring throws, and the catch
				// below logs it.
				String strDate = strFullDate.substring(0, strFullDate.lastIndexOf(' '));
				String strTimeStamp = strFullDate.substring(strFullDate.lastIndexOf(' ')+1);
				if(strTimeStamp.substring(strTimeStamp.indexOf(":")+1, strTimeStamp.length()).length()==1){
					String strTemp = strTimeStamp.substring(strTimeStamp.indexOf(":")+1, strTimeStamp.length());
					strTimeStamp = strTimeStamp.substring(0, strTimeStamp.indexOf(":")+1) + "0"+ strTemp;
				}
				if(strTimeStamp.substring(0, strTimeStamp.indexOf(":")).length()==1){
					strTimeStamp = "0"+strTimeStamp;
				}
				String strDisplayableDate = strDate + " " + strTimeStamp;
			
			txtTransDate.setText(strDisplayableDate);
			String cardNo = MainActivity.bean.getRb_CCNumber();
			// Shows only the last four characters; a number shorter than four makes substring
			// throw, which the catch below logs.
			txtCardNo.setText("XXXX XXXX XXXX " + cardNo.substring(cardNo.length() - 4, cardNo.length()));
			String cardType="";
		 	// Parallel arrays: the code at index i maps to the name at index i. An unmatched code
		 	// leaves the card type blank.
		 	String arrValidCardType[] = {"V","M","R","I","X","J"};
			String arrCardTypeName[] = {"Visa Card","Master Card","Discover Card","Diners Card","Amex Card","JCB Card"};			 
			for (int i=0;i<arrValidCardType.length;i++) {
				if(arrValidCardType[i].trim().equals(MainActivity.bean.getRb_cardType().trim())){
				cardType = arrCardTypeName[i];
				break;		    		
				}
			}
			txtCardType.setText(cardType);
			MainActivity.getAmount(MainActivity.bean.getRb_actualTransactedAmount());
				String amount = "";
				// Both branches take the bean amount; only a non-SALE type changes the title to
				// "Return Details".
				if(MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE")){
					amount = MainActivity.getAmount(MainActivity.bean.getRb_amount());
				}else{
					amount = MainActivity.getAmount(MainActivity.bean.getRb_amount());
					lblTitle.setText("Return Details");
				}
				if(MainActivity.MODE == MainActivity.DEMO_MODE){
					amount = MainActivity.getAmount(MainActivity.bean.getRb_amount());
				}
				
				// A tip is added only for SALE, and only when it is present and not zero. For
				// example, amount 10.5 and tip 2 give a total of 12.5, shown as the total followed
				// by "(amount+tip)", each passed through getAmount.
				if(MainActivity.bean.getRb_Tips() != null && !MainActivity.bean.getRb_Tips().equalsIgnoreCase("") && Float.parseFloat(MainActivity.bean.getRb_Tips()) != 0 && MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE.equals("SALE") ){
					float actualAmt = Float.parseFloat(MainActivity.getAmount(amount));
					float tipAmt = Float.parseFloat(MainActivity.getAmount(MainActivity.bean.getRb_Tips()));
					float totalAmt = actualAmt + tipAmt;
					// Caps the total at two fraction digits and drops thousands separators before
					// it goes back through getAmount.
					NumberFormat numberFormat = DecimalFormat.getInstance();
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setGroupingUsed(false);
					String formattedText = numberFormat.format(totalAmt);
					amount = MainActivity.getAmount(formattedText + "" )+ " ("+ MainActivity.getAmount(actualAmt + "")+"+"+MainActivity.getAmount(tipAmt + "") +")";
				}		
			txtAmount.setText(amount);
			txtAuthCode.setText(MainActivity.bean.getRb_hostRefNumber());
		}catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Error in Get Info fillData ::"+e.toString());
		}
	}	
}
