/*
 * Wires a single button that switches MainActivity to CHANGE_PIN_PAGE and redraws the display; a
 * failure while binding it is logged, not thrown.
 */
package com.renvilia.mpa.app;

import android.view.View;
import android.widget.Button;

public class ForcedChangePassPage implements Constants {
	
	private MainActivity mainactivity;
	private Button btnChangePass;
	public ForcedChangePassPage(MainActivity mainactivity){
		this.mainactivity = mainactivity;
		loadPage();
	}
	
	public void loadPage(){
		try {	
			btnChangePass = (Button)mainactivity.findViewById(R.id.btnChangepass);
			btnChangePass.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.setCurrentPage(CHANGE_PIN_PAGE);
					mainactivity.setViewToDisplayablePage();					
				}
			});
			
		} catch (Exception e) {			
			e.printStackTrace();
			MainActivity.showLog("Erro in Load ForcedChangePassPage ::"+e.getMessage());
		}
	}
}
