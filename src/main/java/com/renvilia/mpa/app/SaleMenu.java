/*
 * Builds the sale menu on the activity's current layout as soon as it is constructed. It shows or
 * positions the demo banner, shows a remaining-balance message when the shared bean's response
 * code is "0002", and wires the manual, swipe and force-auth icons. Each icon handler resets the
 * shared MainActivity.bean (a partial reset after "0002" so the amounts survive), clears mView,
 * records the transaction mode and moves to the next page. The swipe handler uses the UniMag
 * reader when one is connected, and otherwise goes through the Bluetooth device at the stored
 * address. Any exception during setup is caught and logged, which leaves the remaining listeners
 * unattached.
 */
package com.renvilia.mpa.app;

import android.bluetooth.BluetoothDevice;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SaleMenu implements Constants {
	private final MainActivity mainactivity;
	
	/**
	 * The layout holding these view IDs must already be set on the activity. Results of
	 * findViewById are used without null checks, so a missing view ends setup in the outer catch.
	 */
	public SaleMenu (MainActivity mainactivity){
		this.mainactivity = mainactivity;
		loadPage();
	}
	
	public void loadPage()
	{
		try{
			if(MainActivity.MODE != MainActivity.DEMO_MODE){
				TextView demoMode = (TextView) mainactivity.findViewById(R.id.demomode);
				demoMode.setVisibility(TextView.INVISIBLE);
			}
			else {
				TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				
						mainactivity.getScreeHeight();
						// Bottom margin is the screen height minus 20, which leaves a 20-pixel
						// band at the top for the demo row. For example, a height of 800 gives a
						// bottom margin of 780.
						param.setMargins(0, 0, 0, mainactivity.getScreeHeight()-20);
										
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}
				
			menuItemManual = (ImageView) mainactivity.findViewById(R.id.manual_icon);
			menuItemSwipe = (ImageView) mainactivity.findViewById(R.id.swipe_icon);
			menuItemForceAuth = (ImageView) mainactivity.findViewById(R.id.forceauth_icon);
			
			TextView txtMessage = (TextView)mainactivity.findViewById(R.id.txtMessage);	
			
			// "0002" marks a partially approved transaction; show the remaining balance
			if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){	

				// Both amounts come from the bean as strings, so a blank or non-numeric value
				// throws here and the outer catch ends loadPage before any click listener is
				// attached.
				float requestAmount = Float.parseFloat(MainActivity.bean.getRb_transactionAmount());
				float partialAmount = Float.parseFloat(MainActivity.bean.getRb_amount());
				
				// Worked example: a transaction amount of "50.00" and an amount of "30.25" give
				// 19.75, shown as "Pay balance of 19.75". With a requested tip of "2.00", the
				// message becomes "Pay balance of 19.75 + Tips 2.00".
				float remainingAmount = requestAmount - partialAmount;
				
				NumberFormat nf = DecimalFormat.getInstance();  
				// Limits the output to two decimals in the default locale's format, so float
				// residue such as 19.749998 is displayed as 19.75.
				nf.setMaximumFractionDigits(2);

				if(MainActivity.bean.getRb_RequestedTip()!=null && !MainActivity.bean.getRb_RequestedTip().equals("")){
					txtMessage.setText("Pay balance of "+nf.format(remainingAmount)+" + Tips "+MainActivity.bean.getRb_RequestedTip());
				} else {
					txtMessage.setText("Pay balance of "+nf.format(remainingAmount));
				}
			} else {
				txtMessage.setVisibility(TextView.INVISIBLE);
			}
				
			menuItemManual.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
					
					MainActivity.isPreviousClick = false;
					MainActivity.isNext = false;
					
					
					// After a "0002" response, partialSetAll keeps the requested amount, paid
					// amount, tip and response code, so the balance payment can continue.
					// Otherwise setAll starts the bean from scratch.
					if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){
						MainActivity.bean.partialSetAll("");
					} else {
						MainActivity.bean.setAll("");
					}
					if(mainactivity.mView!=null)
						mainactivity.mView.clear();
					MainActivity.CURR_SAVED_TRANSACTION_MODE = "MANUAL";
				MainActivity.setCurrentPage(CREDITCARD_DETAILS_FORM);
				mainactivity.setViewToDisplayablePage();
			}
		});
		
			menuItemSwipe.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			MainActivity.isPreviousClick = false;
			MainActivity.isNext = false;
			
			if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){
				MainActivity.bean.partialSetAll("");
			} else {
				MainActivity.bean.setAll("");
			}
			
			if(mainactivity.mView!=null)
				mainactivity.mView.clear();
			
			
			MainActivity.CURR_SAVED_TRANSACTION_MODE = "SWIPE";
			
			MainActivity.showLog("---_isUniMagConnected --- "+mainactivity._isUniMagConnected);
			// A connected UniMag reader takes priority. In that branch the page is set to
			// SWIPE_PAGE without calling setViewToDisplayablePage, unlike the manual and
			// force-auth handlers.
			if(mainactivity._isUniMagConnected)
			{
				MainActivity.setCurrentPage(SWIPE_PAGE);
				if(mainactivity.myUniMagReader!=null){
					mainactivity.myUniMagReader.startSwipeCard();
				}
			}
			else
			{
					mainactivity.getLastURLInfo();
					// A null or empty Bluetooth address means no device is configured, so an alert
					// is shown and the page stays unchanged.
					if ((mainactivity.getBTAddress()!= null) && (!mainactivity.getBTAddress().equals(""))){			
						MainActivity.setCurrentPage(SWIPE_PAGE);
						// If Bluetooth is on, a progress message is shown. The swipe request is
						// then sent on the existing connection, or a connection is opened to the
						// stored device first. If Bluetooth is off, a different progress message
						// is shown while enableBluetooth is requested.
						if(mainactivity.btConn.isBluetoothEnabled()){									
							String msg = mainactivity.getResources().getText(R.string.swipe_msg1).toString();
							mainactivity.startProgress(msg);
							
							MainActivity.showLog("isBTConnected 1 --->"+MainActivity.isBTConnected);
							if(MainActivity.isBTConnected){									
								mainactivity.sendSwipeCardRQ();
							}else {									
								BluetoothDevice device = mainactivity.btConn.getBTAdapter().getRemoteDevice(mainactivity.getBTAddress());					
								mainactivity.btPrinterService.connect(device);						
							}
						}else{									
							String msg = mainactivity.getResources().getText(R.string.discoverdevice_msg4).toString();
							mainactivity.startProgress(msg);
							mainactivity.btConn.enableBluetooth();
						}									
					}else {
						MainActivity.showAlert(mainactivity, "Alert!", R.string.testprint_msg, "OK");
					}
			}
		}	
		});
			
		menuItemForceAuth.setOnClickListener(new View.OnClickListener() {
		@Override
	public void onClick(View v) {
			MainActivity.isPreviousClick = false;
			MainActivity.isNext = false;
			
			if(MainActivity.bean.getRb_ResponceCode()!=null && MainActivity.bean.getRb_ResponceCode().equals("0002")){
				MainActivity.bean.partialSetAll("");
			} else {
				MainActivity.bean.setAll("");
			}
			if(mainactivity.mView!=null)
				mainactivity.mView.clear();
			// Force auth also fixes the transaction type to "SALE" and the mode to "MANUAL",
			// whereas the other two handlers set only the mode.
			MainActivity.CURR_SELECTED_TRANSACTION_TYPE = "SALE";
			MainActivity.CURR_SAVED_TRANSACTION_MODE = "MANUAL";
			
				MainActivity.setCurrentPage(FORCE_AUTH_PAGE);
			mainactivity.setViewToDisplayablePage();
		}
		});
	
		} catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in Load MainMenu ::"+e.getMessage());
		}
	}
	
	/**
	 * Assigned from the layout on every loadPage call. The listeners attached there act on these
	 * views.
	 */
	ImageView menuItemManual;
	ImageView menuItemSwipe;
	ImageView menuItemForceAuth;

}
