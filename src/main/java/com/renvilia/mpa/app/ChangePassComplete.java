/*
 * Wires the proceed button on the password-change-complete screen so a tap sets MainActivity's
 * current page to the login page and redraws. The constructor binds the button at once, so this
 * layout must already be on screen.
 */
package com.renvilia.mpa.app;

import android.view.View;
import android.widget.Button;

public class ChangePassComplete implements Constants{
	private MainActivity mainactivity;
	private Button btnProceed;
	
	public ChangePassComplete(MainActivity mainactivity){
		this.mainactivity=mainactivity;
		loadPage();
	}
	public void loadPage(){
		try{
			btnProceed=(Button)mainactivity.findViewById(R.id.btnProceed);
			btnProceed.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.setCurrentPage(LOGIN_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in Load ChangePassComplete ::"+e.getMessage());
		}
	}
}
