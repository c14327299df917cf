/*
 * Builds the main menu. Six icons get click handlers that set shared transaction state in
 * MainActivity, switch the current page and refresh the view. In demo mode a banner row is also
 * repositioned. The logout icon only raises the activity's YES/NO alert. sendLogoutRQ sends a
 * request on a background thread, and _showForground handles the reply on the UI thread: a 0000
 * code stores "N" as the login flag, and any reply for the current connection then exits the app.
 */
package com.renvilia.mpa.app;

import android.database.Cursor;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.net.ConnectNetwork_Post;

import java.io.ByteArrayInputStream;

/**
 * Implements Constants so that page IDs can be used unqualified.
 */
public class MainMenu implements Constants
{
	ImageView menuItemSale, menuItemVoid, menuItemReturn, menuItemReport, menuItemSetting, menuItemLogout ;

	private MainActivity mainactivity;

	/**
	 * Skips loadPage, so no views are bound and every icon field stays null.
	 */
	public MainMenu(MainActivity mainactivity, String test)
	{
		this.mainactivity = mainactivity;
	}

	public MainMenu(MainActivity mainactivity)
	{
		this.mainactivity = mainactivity;
		loadPage();

	}

	public void loadPage()
	{
		try
		{
			// Outside demo mode the demo text is hidden. In demo mode the row gets a bottom margin
			// of the screen height minus 20, so a height of 800 gives 780, which leaves the row in
			// a 20-unit strip at the top.
			if (MainActivity.MODE != MainActivity.DEMO_MODE)
			{
				TextView demomode = (TextView) mainactivity.findViewById(R.id.demomode);
				demomode.setVisibility(View.INVISIBLE);
			}
			else
			{
				TableRow demoRow = (TableRow)mainactivity.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				int screenHeight = mainactivity.getScreeHeight();
				param.setMargins(0, 0, 0,(screenHeight-20));
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}
			menuItemSale = (ImageView) mainactivity.findViewById(R.id.sale_icon);
			menuItemVoid = (ImageView) mainactivity.findViewById(R.id.void_icon);
			menuItemReturn = (ImageView) mainactivity.findViewById(R.id.return_icon);
			menuItemReport = (ImageView) mainactivity.findViewById(R.id.report_icon);
			menuItemSetting = (ImageView) mainactivity.findViewById(R.id.settings_icon);
			menuItemLogout= (ImageView) mainactivity.findViewById(R.id.logout_icon);

			menuItemSale.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MainActivity.CURR_SELECTED_TRANSACTION_TYPE = "SALE";
					// A leftover 0002 response code resets the whole bean with setAll("") before a
					// new transaction starts. The null check comes first because the bean may hold
					// no code yet. Void and refund repeat this check.
					if (MainActivity.bean.getRb_ResponceCode() != null && MainActivity.bean.getRb_ResponceCode().equals("0002"))
					{
						MainActivity.bean.setAll("");
					}
					MainActivity.setCurrentPage(SALE_OPTION);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemVoid.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MainActivity.CURR_SELECTED_TRANSACTION_TYPE = "VOID";
					if (MainActivity.bean.getRb_ResponceCode() != null && MainActivity.bean.getRb_ResponceCode().equals("0002"))
					{
						MainActivity.bean.setAll("");
					}
					// Void and refund also clear strDuplicateTaskID before opening their search
					// pages.
					MainActivity.strDuplicateTaskID = "";
					MainActivity.setCurrentPage(SEARCH_VOID_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemReturn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					MainActivity.CURR_SELECTED_TRANSACTION_TYPE = "REFUND";
					if (MainActivity.bean.getRb_ResponceCode() != null && MainActivity.bean.getRb_ResponceCode().equals("0002"))
					{
						 MainActivity.bean.setAll("");
					}
					MainActivity.strDuplicateTaskID = "";
					MainActivity.setCurrentPage(SEARCH_REFUND_PAGE);
					mainactivity.setViewToDisplayablePage();					}
			});
			menuItemReport.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Reports clears the selected type and the saved mode as well, so the search
					// is not tied to an earlier transaction.
					MainActivity.CURR_SELECTED_TRANSACTION_TYPE = "";
					MainActivity.CURR_SAVED_TRANSACTION_MODE = "";
					MainActivity.strDuplicateTaskID = "";
					MainActivity.setCurrentPage(SEARCH_REPORTS_PAGE);
					mainactivity.setViewToDisplayablePage();
				}
			});
			menuItemSetting.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MainActivity.setCurrentPage(CONFIGURATION_PAGE);
					mainactivity.setViewToDisplayablePage();					}
			});
			menuItemLogout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// No request is sent from this handler; what happens next depends on the
					// choice made in the activity's alert.
					mainactivity.showAlert(mainactivity, "Alert!", R.string.logout_msg, "YES",
							"NO");
					}
			});
		}

		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Erro in Load MainMenu ::" + e.getMessage());
		}

	}

	

	/**
	 * Sets only the login flag; the user ID and password already in the bean are left as they are.
	 */
	public void setBean()
	{
		if (isLogin())
		{
			MainActivity.bean.setRb_Login("Y");
		}
		else
		{
			MainActivity.bean.setRb_Login("N");
		}
	}

	/**
	 * Returns true only when record 1's "login" column is "Y", ignoring case, and gives false when
	 * the record is missing.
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

	public void sendLogoutRQ()
	{
		try
		{
			setBean();

			final ConnectNetwork_Post load = new ConnectNetwork_Post();

			// Always shows conn_msg2, unlike the LoginPage version, which can show conn_msg1.
			String message = mainactivity.getResources().getText(R.string.conn_msg2).toString();
			mainactivity.startProgress(message);
			// Bound to the calling UI thread, so _showForground runs where views can be changed.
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
			
			// Demo mode uses a canned response
			if (MainActivity.MODE == MainActivity.DEMO_MODE)
			{
				data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InfoNox_Interface><TransNox_API_Interface><LoginRS><Status><Code>0000</Code><Message>APPROVED</Message></Status><Device_Info><Merchant_ID>IFXMPASSMER01</Merchant_ID><Device_ID>IFXMPASSDEV01</Device_ID><Unique_ID>12345</Unique_ID><Device_Type>MOBILE_PASS</Device_Type><Product_Code>IFX_CPASS</Product_Code><Operator>IFXTestUser01</Operator><Password>PASSWORD_3</Password><New_Password/><Version/></Device_Info></LoginRS></TransNox_API_Interface></InfoNox_Interface>".getBytes();
			}
			
			if (data != null)
			{
				// When the IDs differ nothing happens at all: no parse, no exit and no page
				// refresh.
				if (MainActivity.currentConnection_ID == (load.getConnection_ID()))
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					Parser parser = new Parser();
					parser.parse(bais);
					// The flag becomes "N" only if record 1 exists. exitApplication runs
					// afterwards for every response code, not just 0000.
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
					mainactivity.exitApplication();
				 }
			}
			else
			{
				// With no reply data, the unsuccessful page shows the connection's error message,
				// and the app stays open.
				MainActivity.setCurrentPage(LOGIN_USUCCESSFUL_PAGE);
				String message = load.getErrorMsg();
				MainActivity.bean.setRb_confMessage(message);
				if (load != null && !flag)
				{
					mainactivity.setViewToDisplayablePage();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainActivity.showLog("Error in _showForground()::" + e.toString());
		}
	}

}
