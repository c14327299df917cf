/*
 * Collects the old, new and confirmation passwords, checks them locally, and sends a
 * change-password request off the UI thread, then shows a status or failure page based on the
 * reply. The constructor binds views and listeners at once, so the page layout must already be set
 * on MainActivity. In demo mode submitting only shows an alert and nothing is sent. The request
 * runs on a background thread, and a Handler made on the calling thread posts the result back so
 * _showInUI changes pages there. Replies are matched against MainActivity.currentConnection_ID,
 * and state is shared through MainActivity's static bean, page and database fields.
 */
package com.renvilia.mpa.app;

import android.database.Cursor;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.net.ConnectNetwork_Post;

import java.io.ByteArrayInputStream;

public class ChangePasswordPage implements Constants{
	private EditText txtOldPass,txtNewPass,txtConfPass;
	private Button btnSubmit,btnPassPolicy;
	private MainActivity mainactivity;
	
	public ChangePasswordPage(MainActivity mainactivity){
		this.mainactivity=mainactivity;
		loadPage();
	}
	public void loadPage(){
		try{
			// Outside demo mode the demo label is hidden. In demo mode the demo row gets a bottom
			// margin of the screen height less 20 (a value of 800 gives 780), which squeezes it
			// into a strip at the top.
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
			txtOldPass=(EditText)mainactivity.findViewById(R.id.txtOldpass);
			txtNewPass=(EditText)mainactivity.findViewById(R.id.txtNewpass);
			txtConfPass=(EditText)mainactivity.findViewById(R.id.txtConfpass);
			
			// IME Next moves focus from old to new to confirmation. Returning true only for the
			// expected action leaves other keys to the default handling.
			txtOldPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtNewPass.requestFocus();
						handled=true;
					}
					return handled;
				}
			});
			txtNewPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						txtConfPass.requestFocus();
						handled=true;
					}
					return handled;
				}
			});
			txtConfPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Done on the confirmation field acts exactly like the submit button,
					// including the demo-mode alert.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						mainactivity.hideKeyboard(txtConfPass);
						if(MainActivity.MODE==MainActivity.DEMO_MODE){
							MainActivity.showAlert(mainactivity, "ALERT",R.string.demo_changepassErrMsg,"OK");
						}
						else
							sendChangePasswordRQ();
						handled=true;
					}
					return handled;
				}
			});
			btnSubmit=(Button)mainactivity.findViewById(R.id.btnConfSubmit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainactivity.hideKeyboard(txtConfPass);
					if(MainActivity.MODE==MainActivity.DEMO_MODE){
						MainActivity.showAlert(mainactivity, "ALERT",R.string.demo_changepassErrMsg,"OK");
					}
					else
						sendChangePasswordRQ();
				}

			});
			btnPassPolicy=(Button)mainactivity.findViewById(R.id.btnConfpolicy);
			btnPassPolicy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainactivity.hideKeyboard(txtConfPass);
					// Picks the policy page that matches the flow the user came from. From any
					// other page the current page stays unchanged and the same view is shown
					// again.
					if(MainActivity.getCurrentPage()==CHANGE_PIN_PAGE)
						MainActivity.setCurrentPage(PASSWORDPOLICY_PAGE);
					else if(MainActivity.getCurrentPage()==CONFIG_CHANGE_PIN_PAGE)
						MainActivity.setCurrentPage(CONFIN_PASSWORDPOLICY_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in Load ChangePasswordPage ::"+e.getMessage());
		}
	}
	/**
	 * Stores only the new password in the shared bean; the old and confirmation values are not
	 * written.
	 */
	public void setBean(){
		MainActivity.bean.setRb_ChangePassword(txtNewPass.getText().toString());
	}
	public void sendChangePasswordRQ(){
		try{
			// When validation fails nothing more happens, because isValid has already shown its
			// alert.
			if(isValid()){
				setBean();
				final ConnectNetwork_Post load=new ConnectNetwork_Post();
				//Data Showned In Wating Dialog.
				String message =mainactivity.getResources().getText(R.string.conn_msg1).toString();
				mainactivity.startProgress(message);
				// The Handler belongs to the calling thread, which for click and editor callbacks
				// is the UI thread, so _showInUI runs there.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable(){
					@Override
					public void run() {
						_showInUI(load);
					}
				};
				Thread backgroundThread = new Thread(){
					@Override
					public void run() {
						_doInBackgroundPost(load);
						// The result is posted only after load.start has returned on this worker
						// thread.
						uiThreadCallback.post(runInUIThread);
					}
				};
				backgroundThread.start();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Erro in sendChangePasswordRQ ::"+e.getMessage());
		}
	}


	/**
	 * Builds the request body from MainActivity.postData and posts it to BASEURL through the given
	 * connection object.
	 */
	public void _doInBackgroundPost(ConnectNetwork_Post load){
		load.start(MainActivity.BASEURL, MainActivity.postData.createChangeLoginRequest());
	}

	public void _showInUI(ConnectNetwork_Post load){
		try{
			byte[] data=load.getData();
			
			if(data!=null){
				// A reply whose connection ID differs from the current one is dropped without any
				// page change, so an older request cannot replace the screen of a newer one.
				if(MainActivity.currentConnection_ID!=load.getConnection_ID())
					return;
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				Parser parser =new Parser();
				parser.parse(bais);
				// Success is the default outcome. Any response code other than "0000" switches to
				// the failure page and writes "N" into login record 1, but only if that record
				// exists.
				MainActivity.setCurrentPage(CHANGE_PIN_STATUS_PAGE);
				if(!MainActivity.bean.getRb_ResponceCode().equals("0000")){
					MainActivity.setCurrentPage(CHANGE_PIN_USUCCESSFUL_PAGE);
					if(MainActivity.getCurrentPage() == CONFIG_CHANGE_PIN_PAGE)
						MainActivity.setCurrentPage(CONFIG_CHANGE_PIN_USUCCESSFUL_PAGE);
					MainActivity.bean.getRb_confMessage();
					MainActivity.mDbLoginInfo.open();
					Cursor c = MainActivity.mDbLoginInfo.fetchRecord(1L);
					mainactivity.startManagingCursor(c);
					if(c.getCount()>0){
						MainActivity.mDbLoginInfo.updateRecord(1L, new String[]{"N"});
					}
					mainactivity.stopManagingCursor(c);
					c.close(); //close the cursor..
					MainActivity.mDbLoginInfo.close();
				}
			}
			else{
				// A null body is treated as a connection failure, and the connection's error text
				// is stored as the bean's confirmation message.
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message=load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}
			if(load!=null)
				mainactivity.setViewToDisplayablePage();
		}
		catch(Exception e){
			e.printStackTrace();
			MainActivity.showLog("Error in ChangePasswordPage__showInUI::"+e.toString());
		}
	}


	/**
	 * Runs the checks in a fixed order and stops at the first failure: old password empty, new
	 * password empty, confirmation empty, mismatch, then policy. Each failure shows its own alert
	 * and passes the field involved. It returns true only when every check passes.
	 */
	public boolean isValid(){
		boolean flag=false;
		if(txtOldPass.getText().toString()==null || txtOldPass.getText().toString().equals("")){
			MainActivity.showAlert(mainactivity, "Alert!",R.string.changepass_oldpassErrMsg,"OK",txtOldPass);
		}
		else if(txtNewPass.getText().toString()==null || txtNewPass.getText().toString().equals("")){
			MainActivity.showAlert(mainactivity, "Alert!",R.string.changepass_newpassErrMsg,"OK",txtNewPass);
		}
		else if(txtConfPass.getText().toString()==null || txtConfPass.getText().toString().equals("")){
			MainActivity.showAlert(mainactivity, "Alert!",R.string.changepass_confirmpassErrMsg,"OK",txtConfPass);
		}
		else if(!txtConfPass.getText().toString().equals(txtNewPass.getText().toString())){
			MainActivity.showAlert(mainactivity, "Alert!",R.string.changepass_matchpassErrMsg,"OK",txtConfPass);
		}
		else if(!passwordValidation(txtNewPass.getText().toString())){
			MainActivity.showAlert(mainactivity, "Alert!",R.string.changepass_policyErrMsg,"OK",txtNewPass);
		}
		else
			flag=true;

		return flag;
	}
	
	/**
	 * Requires at least 8 characters, with at least one uppercase letter, one lowercase letter,
	 * one digit and one special character. Only ASCII letters count, and special means ASCII '!'
	 * to '/', ':' to '@' or '[' to '`'. For example, "Abcdefg1!" has 7 letters, 1 capital, 6
	 * lowercase, 1 digit and 1 special, so it passes. "abcdefg1!" has no capital and fails.
	 * Strings shorter than 8 skip the loop and fail.
	 */
	public boolean passwordValidation(String password){
		byte alpha = 0,capt=0,num = 0,lower = 0,special = 0;
		boolean flag=false;

		if (password.length() >= 8){ 
			//Data Field validation for Uppercase, lowercase, numberic & special char
			for (int i =0;i<password.length();i++){
				if ((password.charAt(i) >= 'A' && password.charAt(i) <= 'Z') || (password.charAt(i) >= 'a' && password.charAt(i) <= 'z'))//assuming only English letters are used
					alpha++;
				if(password.charAt(i)>='0' && password.charAt(i)<='9')
					num++;
				if(password.charAt(i)>='A' && password.charAt(i)<='Z')
					capt++;
				if (password.charAt(i)>='a' && password.charAt(i)<='z')
					lower++;
				if ((password.charAt(i) >= '!' && password.charAt(i) <= '/') || (password.charAt(i) >= ':' && password.charAt(i) <= '@') || (password.charAt(i) >= '[' && password.charAt(i) <= '`'))
					special++;
		}
	  }
		if(alpha >= 2 && num>=1 && capt>=1 && lower>=1  && special>=1)
				flag=true;
		return flag;	
	}
	
}
