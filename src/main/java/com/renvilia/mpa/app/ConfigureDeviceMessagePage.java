/*
 * Asks whether to configure a device. Yes opens device discovery and No returns to the main menu,
 * each by setting MainActivity's current page and redrawing. Views are bound in the constructor,
 * so the layout must already be on screen. The demo label is hidden outside demo mode, and in demo
 * mode the demo row gets a bottom margin of screen height minus 20.
 */
package com.renvilia.mpa.app;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ConfigureDeviceMessagePage implements Constants{
	private Button btnYes,btnNo;
	private MainActivity mainactivity;
	
	public ConfigureDeviceMessagePage(MainActivity mainactivity){
		this.mainactivity=mainactivity;
		loadPage();
	}
	public void loadPage(){
		try{
			if(MainActivity.MODE!=MainActivity.DEMO_MODE){
				TextView demoLabel = (TextView)mainactivity.findViewById(R.id.demomode);
				demoLabel.setVisibility(View.INVISIBLE);
			}
			else{
				TableRow demoRow = (TableRow)mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0, (mainactivity.getScreeHeight()-20));
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);  
			}
			// The two buttons differ only in the page they select. Neither one changes any
			// Bluetooth state before switching.
			btnYes=(Button)mainactivity.findViewById(R.id.btnConfigDeviceYes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.setCurrentPage(DISCOVER_DEVICES);
					mainactivity.setViewToDisplayablePage();
				}
			});
			btnNo=(Button)mainactivity.findViewById(R.id.btnConfigDeviceNo);
			btnNo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.setCurrentPage(MENU_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in Load ConfigureDeviceMessagePage ::"+e.getMessage());
		}
	}
}
