/*
 * Wires the start screen that offers demo mode, sign-in and a contact call. The constructor builds
 * the page at once, so the screen's layout must already be set. For 800- and 400-pixel-high
 * screens it first moves the button table with fixed margins. The demo and sign-in buttons set
 * MainActivity.MODE and hand control to the matching flow, and the contact button dials the number
 * shown on its own label when the device supports telephony.
 */
package com.renvilia.mpa.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;

public class DemoPage implements Constants {

    private MainActivity mainactivity;

    private ImageView btnDemo;
    private ImageView btnSignin;
    private Button btnContact;

    public DemoPage(MainActivity mainactivity) {
	this.mainactivity = mainactivity;
	loadPage();
    }

    public void loadPage() {
	try {
	    // Size modification for demopage on 800 * 480
	    if (mainactivity.getScreeHeight() == 800) {
		if (MainActivity.DEVICE_DENSITY == DisplayMetrics.DENSITY_MEDIUM) {
		    LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    param.setMargins(65, 270, 0, 0);
		    TableLayout table = (TableLayout) mainactivity.findViewById(R.id.TableLayout01);
		    table.setLayoutParams(param);
		} else {
		    LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    param.setMargins(55, 260, 0, 0);
		    TableLayout table = (TableLayout) mainactivity.findViewById(R.id.TableLayout01);
		    table.setLayoutParams(param);
		}
	    } else if (mainactivity.getScreeHeight() == 400) {
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(30, 125, 0, 0);
		TableLayout table = (TableLayout) mainactivity.findViewById(R.id.TableLayout01);
		table.setLayoutParams(param);
	    }

	    // Demo Button
	    btnDemo = (ImageView) mainactivity.findViewById(R.id.demobutton);
	    btnDemo.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Demo state is set up and the mode is set before the page change, and setCurrentPage
		    // must come before setViewToDisplayablePage, which shows whichever page is current.
		    mainactivity.initDemoMode();
		    MainActivity.MODE = MainActivity.DEMO_MODE;
		    MainActivity.setCurrentPage(MENU_PAGE);
		    mainactivity.setViewToDisplayablePage();
		}
	    });
	    // Sign In Button
	    btnSignin = (ImageView) mainactivity.findViewById(R.id.signinbutton);
	    btnSignin.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    mainactivity.initSigninMode();
		    // Sign-in goes through loadSigninPage directly instead of through a page code.
		    MainActivity.MODE = MainActivity.SIGNIN_MODE;
		    mainactivity.loadSigninPage();
		}
	    });
	    // Contact Button
	    btnContact = (Button) mainactivity.findViewById(R.id.democontactbutton);

	    // Check the feature restriction: if the device has no support for
	    // dialing then this button is not visible.
	    if (MainActivity.isFeatureAvailable(mainactivity, PackageManager.FEATURE_TELEPHONY)) {
		btnContact.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			String contactInfo = btnContact.getText().toString().trim();
			// The number comes from the button's own trimmed label with "tel:" in front, so
			// changing the label changes the number dialled; ACTION_CALL dials at once without a
			// confirmation step.
			String number = "tel:" + contactInfo;
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
			mainactivity.startActivity(intent);
		    }
		});
	    } else {
		// INVISIBLE hides the button but keeps its space in the layout, so the other buttons do
		// not move.
		btnContact.setVisibility(Button.INVISIBLE);
	    }

	} catch (Exception e) {
	    // A failure while wiring this page is only logged, so any buttons not yet wired do
	    // nothing.
	    e.printStackTrace();
	    MainActivity.showLog("Erro in Load DemoPage ::" + e.getMessage());
	}
    }

}
