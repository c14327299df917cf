/*
 * Runs the login screen. It wires the username and password fields and the two buttons, checks the
 * input, sends a login request on a background thread and handles the reply on the UI thread.
 * Record 1 of the login-info table holds a "Y"/"N" flag. If that flag already says logged in, a
 * logout request goes out first, and its reply handler calls sendLoginRQ again. Replies whose
 * connection ID differs from the activity's current one are ignored. After parsing, the shared
 * bean's response code picks the next page, and a successful login stores "Y".
 */
package com.renvilia.mpa.app;

import android.database.Cursor;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvilia.mpa.database.DbAdapter;
import com.renvilia.mpa.net.ConnectNetwork_Post;
import com.renvilia.mpa.utils.TrackData;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Implements Constants so that page IDs such as MENU_PAGE and LOGIN_PAGE can be used unqualified.
 */
public class LoginPage implements Constants
{
	private MainActivity mainactivity;
	private EditText txtUsername, txtPassword;
	private Button btnLogin, btnReset;
	/**
	 * Set only by sendLoginRQ when it finds a stored login. sendLogoutRQ reads it once to pick the
	 * progress message and then clears it.
	 */
	private boolean firstLogout=false;
	/**
	 * The views are looked up straight away, so the login layout must already be on the activity.
	 * If it is not, the lookups return null and the catch in loadPage logs the failure.
	 */
	public LoginPage(MainActivity mainactivity)
	{
		this.mainactivity = mainactivity;
		loadPage();
	}
	
	/**
	 * Counts logout-and-retry rounds started from sendLoginRQ. Nothing in this class resets it, so
	 * the count lasts as long as this page object.
	 */
	private byte loginCounter = 0;

	public void loadPage()
	{
		try
		{
			txtUsername = (EditText) mainactivity.findViewById(R.id.txtLoginUsername);
			txtPassword = (EditText) mainactivity.findViewById(R.id.txtLoginPassword);
			
			txtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Next on the username keyboard moves focus to the password field. Returning
					// true consumes the action so the default handling does not also run.
					if(actionId==EditorInfo.IME_ACTION_NEXT){
						txtPassword.requestFocus();
						return true;
					}
					return false;
				}
			});

			txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done on the password keyboard submits exactly as the login button does.
					if(actionId==EditorInfo.IME_ACTION_DONE){
						mainactivity.hideKeyboard(txtPassword);
						sendLoginRQ();
						return true;
					}
					return false;
				}
			});
			// Fields are prefilled only for the UAT and PRODUCTION gateways; any other gateway
			// leaves them empty.
			if (MainActivity.SET_DUMMY_DATA)
			{
				if (MainActivity.GATEWAY == MainActivity.UAT)
				{
					txtUsername.setText("TA31945");
					txtPassword.setText("PASSWORD_1");
				}
				else if (MainActivity.GATEWAY == MainActivity.PRODUCTION)
				{
					txtUsername.setText("TA27192");
					txtPassword.setText("PASSWORD_2");
				}
			}
			btnLogin = (Button) mainactivity.findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mainactivity.hideKeyboard(txtPassword);
					sendLoginRQ();
				}
			});
			btnReset = (Button) mainactivity.findViewById(R.id.btnLoginReset);
			btnReset.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					txtUsername.setText("");
					txtPassword.setText("");
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Erro in Load LoginPage ::" + e.getMessage());
		}

	}

	/**
	 * Copies the field text into the shared bean before the request is built. It also mirrors the
	 * stored login flag as "Y" or "N", which opens and closes the login database through isLogin.
	 */
	public void setBean()
	{
		if ((txtUsername != null) && (txtPassword != null))
		{
			MainActivity.bean.setRb_UserID(txtUsername.getText().toString());
			MainActivity.bean.setRb_Password(txtPassword.getText().toString());
		}
		if (isLogin())
		{
			MainActivity.bean.setRb_Login("Y");
		}
		else
		{
			MainActivity.bean.setRb_Login("N");
		}
	}

	private boolean isValid()
	{
		boolean flag = false;
		// The username is checked first, so when both fields are empty only the username alert
		// appears.
		if ((txtUsername.getText().toString() != null) && !(txtUsername.getText().toString().equals("")))
		{
			if ((txtPassword.getText().toString() != null) && !(txtPassword.getText().toString().equals("")))
			{
				flag = true;
			}
			else
			{
				mainactivity.showAlert(mainactivity, "Alert!", R.string.merchant_passwordErrMsg, "OK",txtPassword);
			}

		}
		else
		{
			mainactivity.showAlert(mainactivity, "Alert!", R.string.merchant_usernameErrMsg, "OK",txtUsername);
		}
		return flag;
	}

	/**
	 * Reads record 1 and returns true only when its "login" column equals "Y", ignoring case. A
	 * missing record gives false. The adapter is opened and closed on each call.
	 */
	private boolean isLogin()
	{
		boolean flag = false;
		MainActivity.mDbLoginInfo.open();
		Cursor c = MainActivity.mDbLoginInfo.fetchRecord(1);
		mainactivity.startManagingCursor(c);
		if (c.getCount() > 0)
		{
			if (c.moveToFirst())
			{
				String strLogin = c.getString(c.getColumnIndex("login"));
				if (strLogin.equalsIgnoreCase("Y"))
					flag = true;
			}
		}
		mainactivity.stopManagingCursor(c);
		c.close();
		MainActivity.mDbLoginInfo.close();
		
		return flag;
	}

	/**
	 * With a stale stored login, the flow loops: logout, then _showForground, then back here. The
	 * counter goes 0→1→2→3 over three logout rounds. The fourth time a stored login is found, the
	 * app exits instead.
	 */
	public void sendLoginRQ()
	{
		try
		{

			if (isValid() == true)
			{
				if (isLogin() == false)
				{
					setBean();
					final ConnectNetwork_Post load = new ConnectNetwork_Post();
					String message = mainactivity.getResources().getText(R.string.conn_msg1).toString();
					mainactivity.startProgress(message);
					// The Handler is created on the calling UI thread, so the posted runnable
					// touches views there while the network call runs on bgThread.
					final Handler uiThreadCallback = new Handler();
					final Runnable runInUIThread = new Runnable()
					{
						public void run()
						{
							_showInUI(load);
						}
					};
					final Thread bgThread = new Thread()
					{
						public void run()
						{
							_doInBackgroundPost(load);
							uiThreadCallback.post(runInUIThread);
						}
					};
					bgThread.start();
				}
				else
				{
					firstLogout=true;
					if(loginCounter < 3)
					{
						loginCounter++;
						sendLogoutRQ();
					}else
					{
						mainactivity.exitApplication();
					}
					
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Erro in sendLoginRQ() ::" + e.getMessage());
		}
	}

	public void _doInBackgroundPost(final ConnectNetwork_Post load)
	{
		// Runs off the UI thread. The reply or error stays inside load for _showInUI to read.
		load.start(MainActivity.BASEURL, MainActivity.postData.createLoginRequest());
	}

	public void _showInUI(final ConnectNetwork_Post load)
	{
		try
		{
			byte[] data = load.getData();
			// Demo mode uses a canned login response
			if(MainActivity.MODE == MainActivity.DEMO_MODE)
			data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><LoginRS><Status><Code>0000</Code><Message>APPROVED</Message></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Unique_ID>12345</Unique_ID><Device_Type>MOBILE_PASS</Device_Type><Product_Code>IFX_CPASS</Product_Code><Operator>IFXTestUser01</Operator><Password>PASSWORD_3</Password><New_Password/><Version/></Device_Info></LoginRS></TransNox_API_Interface></InfoNox_Interface>".getBytes();
			if (data != null)
			{
				// A reply from an older connection is dropped here, before any page change or view
				// refresh.
				if (MainActivity.currentConnection_ID != load.getConnection_ID())
				{
					return;
				}
				
				// Reversal jobs are queued before parsing, so they are queued for any current
				// reply, whatever its response code.
				String[] strPreviousunsuccessfulExTransIDs = getAllExternalTransactionIDsWithStatusUnsuccessful(MainActivity.mDbExternalIDInfo);
				for(int i = 0; i < strPreviousunsuccessfulExTransIDs.length; i++)
				{
					MainActivity.jobReverseRequest.addJob(new JobReverseRequest(MainActivity.BASEURL, MainActivity.postData.createReversalRequest(strPreviousunsuccessfulExTransIDs[i]), strPreviousunsuccessfulExTransIDs[i]));
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				Parser parser = new Parser();
				parser.parse(bais);

				// MENU_PAGE is the default. Code 7006 forces a password change, and any other code
				// except 0000 shows the unsuccessful page. With 0000, the page stays on the menu
				// unless no Bluetooth address is stored, in which case it goes to device setup.
				MainActivity.setCurrentPage(MENU_PAGE);
				if (MainActivity.bean.getRb_ResponceCode().equals("7006"))
				{
					MainActivity.setCurrentPage(FORCEFULLY_CHANGE_PASS);
				}
				else if (!MainActivity.bean.getRb_ResponceCode().equals("0000"))
				{
					MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
					MainActivity.bean.getRb_confMessage();
				}else
				{
					this.mainactivity.firstLogin=true;
					if((this.mainactivity.getBTAddress() == null) || (this.mainactivity.getBTAddress().equals("")))
					{
						MainActivity.setCurrentPage(CONFIGURE_DEVICE_PAGE);
					}
					
				}

			}
			else
			{
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}

			
			 // Only a 0000 reply leaves one of these two pages current. In that case "Y" is
			 // written to record 1, and the record is created if it is absent.
			 if (MainActivity.getCurrentPage() == MENU_PAGE || MainActivity.getCurrentPage() == CONFIGURE_DEVICE_PAGE)
			 {
				MainActivity.mDbLoginInfo.open();
				Cursor c = MainActivity.mDbLoginInfo.fetchRecord(1);
				mainactivity.startManagingCursor(c);
				if (c.getCount() == 0)
				{
					MainActivity.mDbLoginInfo.createRecord(new String[] { "Y" });
				}
				else
				{
					MainActivity.mDbLoginInfo.updateRecord(1, new String[] { "Y" });
				}
				mainactivity.stopManagingCursor(c);
				c.close();
				MainActivity.mDbLoginInfo.close();
			 }

			 if (load != null)
			 {
				mainactivity.setViewToDisplayablePage();
			 }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Error in Login__showInUI::" + e.toString());
		}
	}

	/**
	 * Uses the same thread and Handler pattern as sendLoginRQ, but the reply goes to
	 * _showForground.
	 */
	public void sendLogoutRQ()
	{
		try
		{
			setBean();

			final ConnectNetwork_Post load = new ConnectNetwork_Post();
			// firstLogout is true only on the path from sendLoginRQ, which shows conn_msg1.
			// Clearing it makes later logouts show conn_msg2.
			if(firstLogout){
				String message = mainactivity.getResources().getText(R.string.conn_msg1).toString();
				mainactivity.startProgress(message);
				firstLogout=false;
			}else{
				String message = mainactivity.getResources().getText(R.string.conn_msg2).toString();
				mainactivity.startProgress(message);
			}
			
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable()
			{
				public void run()
				{
					_showForground(load);

				}
			};
			final Thread bgThread = new Thread()
			{
				public void run()
				{
					_doLogoutInBackground(load);
					uiThreadCallback.post(runInUIThread);

				}
			};
			bgThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Erro in sendLogoutRQ() ::" + e.getMessage());
		}
	}

	public void _doLogoutInBackground(final ConnectNetwork_Post load)
	{
		load.start(MainActivity.BASEURL, MainActivity.postData.createLoginRequest());
	}

	public void _showForground(final ConnectNetwork_Post load)
	{
		try
		{
			boolean flag = false;
			byte[] data = load.getData();
			if (data != null)
			{
				if (MainActivity.currentConnection_ID != load.getConnection_ID())
				{
					return;
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				Parser parser = new Parser();
				parser.parse(bais);
				// On 0000 the stored flag becomes "N" only if record 1 exists; a missing record is
				// not created.
				if (MainActivity.bean.getRb_ResponceCode().equals("0000"))
				{
					mainactivity.firstLogin=false;
					MainActivity.mDbLoginInfo.open();
					Cursor c = MainActivity.mDbLoginInfo.fetchRecord(1);
					mainactivity.startManagingCursor(c);
					if (c.getCount() > 0)
					{
						MainActivity.mDbLoginInfo.updateRecord(1,new String[] { "N" });
					}
					mainactivity.stopManagingCursor(c);
					c.close();
					MainActivity.mDbLoginInfo.close();
				}

				// On the login page, codes 7001 and 7002 end the retry and show the unsuccessful
				// page. Any other code calls sendLoginRQ again, which re-reads the stored flag.
				// Setting flag skips the view refresh below and leaves the display to the new
				// request.
				if (MainActivity.getCurrentPage() == LOGIN_PAGE)
				{
					if (MainActivity.bean.getRb_ResponceCode().equals("7001") || MainActivity.bean.getRb_ResponceCode().equals("7002"))
					{
						MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
						load.getErrorMsg();

					}
					else
					{
						 flag = true;
						 sendLoginRQ();
					}

				}
				else
				{
					// A logout reply that arrives while any other page is current exits the app.
					mainactivity.exitApplication();
				}
			}
			else
			{
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
			}

			if (load != null && !flag)
			{
				mainactivity.setViewToDisplayablePage();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Error in _showForground()::" + e.toString());
		}
	}

	/**
	 * Each "externalid" value has the form id#status, for example "T12#false". Rows whose status
	 * is "false", ignoring case, contribute their id, so "T12" is kept and "T13#true" is skipped.
	 * The cursor is walked from last to first, so the array is in reverse cursor order. The result
	 * is an empty array when there are no rows, and null if an exception occurs before the array
	 * is built.
	 */
	public String[] getAllExternalTransactionIDsWithStatusUnsuccessful(DbAdapter mDbExternalIDInfo)
	{
		String[] arrAllRecs = null;
		try
		{
			mDbExternalIDInfo.open();
			Cursor c = mDbExternalIDInfo.fetchAllRecords();
			int noOfExternalIDRec = c.getCount();
			Vector vecArrRecs = new Vector();
			String transrec;
			String temp[];
			if (noOfExternalIDRec > 0)
			{
				if (c.moveToLast())
				{
					do
					{
						transrec = c.getString(c.getColumnIndex("externalid"));
						temp = TrackData.split('#', transrec);

						if (temp[1].equalsIgnoreCase("false"))
						{
							vecArrRecs.addElement("" + temp[0]);
						}

					} while (c.moveToPrevious());

				}
			}
			c.close();
			mDbExternalIDInfo.close();
			arrAllRecs = new String[vecArrRecs.size()];
			for (int i = 0; i < arrAllRecs.length; i++)
			{
				arrAllRecs[i] = (String) vecArrRecs.elementAt(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Error in getAllExternalTransactionIDsWithStatusUnsuccessful ::" + e);
		}
		return arrAllRecs;
	}
}
