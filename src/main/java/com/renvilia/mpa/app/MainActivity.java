package com.renvilia.mpa.app;

import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvilia.mpa.database.DbAdapter;
import com.renvilia.mpa.database.ImageDbAdapter;
import com.renvilia.mpa.printer.MobileProPrinter;
import com.renvilia.mpa.printer.Printer;
import com.renvilia.mpa.printer.WoosimPrinter;
import com.renvilia.mpa.ui.DateSlider;
import com.renvilia.mpa.ui.DefaultDateSlider;
import com.renvilia.mpa.ui.MonthYearDateSlider;
import com.renvilia.mpa.utils.BluetoothConnection;
import com.renvilia.mpa.utils.BluetoothPrinterService;
import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.LuhnCheck;
import com.renvilia.mpa.utils.TrackData;
import com.renvilia.mpa.utils.job.JobQue;
import com.renvilia.mpa.utils.job.JobReverseRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class MainActivity extends Activity implements Constants, uniMagReaderMsg, uniMagReaderToolsMsg {

	/************************************************************ Application Mode *******************************************************************************/
	// Used To set Application Mode
	public static int MODE = -1;
	/**
	 * MODE is compared only with DEMO_MODE in the shown code; it starts at -1, which equals
	 * neither value, so the demo branches in hRefresh and in the card-data runnables stay off
	 * until MODE is set to DEMO_MODE.
	 */
	public static final int DEMO_MODE = 0;
	public static final int SIGNIN_MODE = 1;

	/*************************************************** Variable Decleration ****************************************************************************************/
	private final boolean needTimeInfo = false;

	UniMagTopDialogYESNO dlgYESNOTopShow = null;

	private final long beginTime = 0L;
	/**
	 * When true, BUILD_FOR_DEPLOYMENT below becomes false and onCreate uses the one-hour idle
	 * timeout instead of the ten-minute one.
	 */
	public static boolean SET_DUMMY_DATA = false;

	/**
	 * Gates showLog: while it is false, showLog writes nothing to the console or to the log file.
	 */
	public static boolean DEBUGING_MODE = false;
	/**
	 * Evaluated once when the class is initialised, so setting SET_DUMMY_DATA later at run time
	 * does not change this value.
	 */
	public static boolean BUILD_FOR_DEPLOYMENT = !SET_DUMMY_DATA;
	public static String VERSION_NO = "1.1";

	/**
	 * Only an initial value: the constructor overwrites it according to GATEWAY, and
	 * sendPartialReversal sends each queued reversal job to whatever value it holds at that
	 * moment.
	 */
	public static String BASEURL = "https://stagegw.transnox.com/servlets/TransNox_API_Server";
	/**
	 * Chooses the server address in the constructor, 0 for UAT and 1 for PRODUCTION; any other
	 * value leaves BASEURL unchanged. It also picks which fixed credentials initDemoMode puts into
	 * the bean. With the default of 1 the production branch is taken.
	 */
	public static int GATEWAY = 1;
	public static final int UAT = 0;
	public static final int PRODUCTION = 1;
	/**
	 * Request state that the page classes read and write through MainActivity.bean; the
	 * constructor replaces it, so each new activity instance starts from a fresh RequestBean.
	 */
	public static RequestBean bean = null;
	public static PostData postData = null;
	/**
	 * Pending reversal jobs: sendPartialReversal adds to it and the thread from startJobQThread
	 * removes and runs them.
	 */
	public static JobQue jobReverseRequest = null;
	/**
	 * Parsed card tracks of the last swipe; replaced by mHandler after a printer read or by
	 * doUpdateTVS in demo mode, and read by swipeCreditCardValidation.
	 */
	public static TrackData trackData = null;
	/**
	 * All the adapters stay null until initDataBase runs, so any method here that opens one must
	 * only be reached after initDemoMode or initSigninMode.
	 */
	public static DbAdapter mDbMerInfo = null;
	public static DbAdapter mDbLoginInfo = null;
	public static DbAdapter mDbChangePasswordInfo = null;
	public static DbAdapter mDbServiceURLsInfo = null;
	public static DbAdapter mDbLastURLInfo = null;
	public static DbAdapter mDbTransIDsInfo = null;
	public static DbAdapter mDbExternalIDInfo = null;
	public static ImageDbAdapter mDbImageAdapter = null;
	public static long currentConnection_ID = 0;
	public static long connectionStartTime = 0;
	protected static String customerCopy = "";
	/**
	 * Receipt texts: onActivityResult copies merchantCopy or customerCopy into printingCopy
	 * according to printCopySelected, and sendEmailUsingClient turns emailCopy into the HTML mail
	 * body.
	 */
	protected static String merchantCopy = "";
	protected static String emailCopy = "";
	public static String CURR_SAVED_TRANSACTION_MODE = "";
	public static String CURR_SELECTED_TRANSACTION_TYPE = "";
	public static String NEW_CURR_SELECTED_TRANSACTION_TYPE = "";

	/**
	 * Details of the transaction found by a search; deleteSensitiveData blanks all seven.
	 */
	public static String searchAmount;
	public static String searchAuthCode;
	public static String searchCardNo;
	public static String searchCardType;
	public static String searchTip;
	public static String searchTransDate;
	public static String searchTransID;

	protected static boolean isPreviousClick = false;
	/**
	 * Set when a signature page is left by back after the pad image has been copied into the bean
	 * (clickedBack and onKeyDown).
	 */
	protected static boolean isNext = false;
	/**
	 * Turned back to true by every getBackView call except one made from SIGNATURE_VIEW.
	 */
	protected static boolean isPrintEnable = true;

	/**
	 * Either MENU or CONNECTED: startProgress sets CONNECTED while a progress screen is up,
	 * setViewToDisplayablePage sets MENU, and onKeyDown ignores the back key while it is
	 * CONNECTED.
	 */
	private static byte appState = 0;
	/**
	 * Only one step of history is kept: setCurrentPage copies currentPage into previousPage before
	 * overwriting it, so two calls in a row lose the older page. For example, back from
	 * SIGNATURE_VIEW returns to the page it was opened from only if no other setCurrentPage call
	 * happened in between.
	 */
	private static byte currentPage = 0;
	private static byte previousPage = 0;

	protected static String strSelectedRowDate = "";
	protected static String selectedTransType = "";

	// Message types sent from the BluetoothPrinterService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values of Message.what handled in mHandler; the printer service receives mHandler in the
	 * constructor and reports through these codes.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Set true when state 3 reaches mHandler and false on states 0 and 5 and in onDestroy;
	 * onActivityResult uses it to decide between writing at once and connecting first.
	 */
	public static boolean isBTConnected = false;

	/**
	 * Cleared when back leaves SEARCH_DUPLICATE_TASKID.
	 */
	public static String strDuplicateTaskID = "";

	/**
	 * Stays 0 when the screen density is none of the four buckets handled in initDeviceMode.
	 */
	public static int DEVICE_DENSITY = 0;

	/**
	 * The two values stored through setAppState.
	 */
	public static final byte MENU = 0;
	public static final byte CONNECTED = 1;

	/**
	 * Used around the first track in formatWoosimCardReadingData: '%' is put before it and '?'
	 * after it.
	 */
	private static final char PERCENTAGE_SIGN = '%';
	private static final char QUESTION_MARK_SIGN = '?';

	/**
	 * Database and table names read by initDataBase; initDemoMode switches every one of them to a
	 * Demo_ name before building the adapters, so demo and sign-in data live in separate
	 * databases. Changing them after initDataBase has no effect on adapters already built, but
	 * deleteLastURLDB reads DBLASTURLINFO at call time.
	 */
	private String DBMERINFO = "MPass_MerInfo";
	private String DBLASTURLINFO = "MPass_LastUrlInfo";
	private String DBLOGININFO = "MPass_LoginInfo";
	private String DBTRANSIDINFO = "MPass_TransIDInfo";
	private String DBEXTERNALIDINFO = "MPass_ExternalIDInfo";
	private String DBSERVICEURLSINFO = "MPass_ServiceUrlsInfo";

	private String TBMERINFO = "MerInfo";
	private String TBLASTURLINFO = "LastURLInfo";
	private String TBLOGININFO = "LoginInfo";
	private String TBTRANSIDINFO = "TransIDInfo";
	private String TBEXTERNALIDINFO = "ExternalIDInfo";
	private String TBSERVICEURLSINFO = "ServiceUrlsInfo";

	public String lastURL = null;
	private ProgressDialog dialog;
	/**
	 * Address and name of the current Bluetooth device, restored from row 1 of the last-device
	 * table; the name's prefix, WOO or MPS, decides how swipe commands are sent and reads are
	 * parsed.
	 */
	private String btAddress = null;
	private String deviceName = null;
	protected String printingCopy = "";
	public long prvTime = 0;
	private Object currPageInstance;
	private Object prevPageInstance;
	/**
	 * Merchant row count from loadSigninPage or the LOGIN_USUCCESSFUL_PAGE back step; more than
	 * zero leads to LOGIN_PAGE, zero to MERCHANT_PAGE.
	 */
	public int noOfMerInfoRec = 0;
	public boolean firstLogin = false;
	public Hashtable pairedDevice = new Hashtable();
	public Hashtable discoveredDevice = new Hashtable();
	public Vector discoveredDeviceName = new Vector();
	/**
	 * Filled by getAllDeviceList from the paired-device table, name to address, with the names
	 * also kept in order in dbDeviceName.
	 */
	public Hashtable dbDeviceList = new Hashtable();
	public Vector dbDeviceName = new Vector();
	/**
	 * Maps the one-letter card codes to card names; filled in the constructor.
	 */
	public Hashtable cardType = new Hashtable();
	private ProgressDialog progressDialog;

	public int screenWidth, screenHeight;
	public Display display;

	/**
	 * The button that opened a date picker; both date listeners write the chosen date into its
	 * text, so showCustomCalendar or showDefaultCalendar must set it before the dialog is shown.
	 */
	public Button calendarButton;

	/**
	 * 0 selects the merchant copy, any other value the customer copy, when printing resumes in
	 * onActivityResult.
	 */
	public int printCopySelected = 0;
	/**
	 * Set together with isCardReaderReady when sendPrintMessage sends the swipe command, and
	 * cleared again when the read arrives in mHandler.
	 */
	public long swipeStartTime = 0;
	public boolean isCardReaderReady = false;
	private Handler handler;
	/**
	 * Idle timer started in onCreate; touch() restarts it on each user interaction and onDestroy
	 * stops it.
	 */
	private Waiter waiter;

	/*************************************** Bluetooth Print service variable ****************************************************************************************************/

	public AnimationDrawable netAnimation = null;
	/**
	 * Signature pad created once by loadData and reused by later signature pages; clickedDone,
	 * clickedBack, clickedClear and the options menu use it, so they need a signature page to have
	 * been shown first.
	 */
	public SignatureView mView = null;
	// Bluetooth Connection Object
	public BluetoothConnection btConn = null;
	// Bluetooth print service
	public BluetoothPrinterService btPrinterService = null;
	// Intent request code
	public static final int PICK_CONTACT = 0;
	/**
	 * Request codes matched in onActivityResult.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;

	// Key names received from the BluetoothPrinterService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Column names passed to initDataBase and read back from the cursors.
	 */
	public static final String KEY_LOGIN = "login";

	/**
	 * Bundle key under which a MESSAGE_TOAST report carries its text.
	 */
	public static final String TOAST = "toast";
	public static final String KEY_MID = "mid";
	public static final String KEY_TID = "tid";
	public static final String KEY_DEVNAME = "deviceName";
	public static final String KEY_BTADDRESS = "btAddress";
	public static final String KEY_TRANSID = "transid";
	public static final String KEY_EXTERNALID = "externalid";

	// Months array
	public String[] months = { "January", "February", "March", "April", "May",
			"June", "July", "August", "September", "October", "November", "December" };

	// Activity result const
	private static final int ACTIVITY_QUIT = 0;
	private static final int ACTIVITY_BACK = 1;
	private static final int ACTIVITY_OK = 2;
	/**
	 * Menu item ids handled in onOptionsItemSelected: CLEAR_ID is Menu.FIRST, DONE_ID the next id
	 * and BACK_ID the one after.
	 */
	private static final int BACK_ID = Menu.FIRST + 2;
	private static final int DONE_ID = Menu.FIRST + 1;
	private static final int CLEAR_ID = Menu.FIRST;

	/********************************************************* Calender Functionality ******************************************************************/

	// The callback received when the user "sets" the date in the dialog
	private final DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {

		// Casts the current page object to CleanDatabase, so this picker only works while that
		// page is current; on any other page the cast fails and the error is only logged. Calendar
		// months are 0-based: MONTH 2 becomes mMonth 3, is passed as 3 to setSelectedDate and is
		// shown through months[2] as March.
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			try {
				RenviliaLog.clearLog();
				RenviliaLog.addLog("Clicked on Date Set");
				CleanDatabase cleandb = (CleanDatabase) getCurrentPageInstance();
				int mYear = selectedDate.get(Calendar.YEAR);
				int mMonth = selectedDate.get(Calendar.MONTH) + 1;
				int mDay = selectedDate.get(Calendar.DAY_OF_MONTH);
				cleandb.setSelectedDate(mYear, mMonth, mDay);
				calendarButton.setText(new StringBuilder().append(mDay).append(" ").append(months[mMonth - 1]).append(" ")
						.append(mYear));
			} catch (Exception e) {
				RenviliaLog.addLog("Error - Create Date Listener ::" + e.toString());
			}
		}
	};

	// The callback received when the user "sets" the date in the dialog
	private final DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {
		// Keeps the 0-based Calendar month so it can index months directly: MONTH 11 writes the
		// year followed by December into calendarButton. Nothing is passed to the page object;
		// only the button text changes.
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			try {
				RenviliaLog.clearLog();
				RenviliaLog.addLog("Clicked on Date Set");
				int mYear = selectedDate.get(Calendar.YEAR);
				int mMonth = selectedDate.get(Calendar.MONTH);
				showLog("mYear ::" + mYear + " mMonth ::" + mMonth);
				RenviliaLog.addLog("Selected month ::" + (mMonth + 1) + " year ::" + mYear);
				RenviliaLog.addLog("expiry date field::" + calendarButton);
				calendarButton.setText(new StringBuilder().append(mYear).append(" ").append(months[mMonth]));
			} catch (Exception e) {
				RenviliaLog.addLog("Error - Create Date Listener ::" + e.toString());
			}
		}
	};

	/**
	 * Dialog ids passed to showDialog(int); onCreateDialog builds only the default picker, the
	 * month-year picker and the partial-authorisation dialog, and returns null for the other ids.
	 */
	static final int DEFAULTDATESELECTOR_ID = 0;
	static final int ALTERNATIVEDATESELECTOR_ID = 1;
	static final int CUSTOMDATESELECTOR_ID = 2;
	static final int MONTHYEARDATESELECTOR_ID = 3;
	static final int TIMESELECTOR_ID = 4;
	static final int DATETIMESELECTOR_ID = 5;
	static final int DIALOG_PARTIAL_AUTHORIZED = 6;

	/***************************************************************** Service Handler *****************************************************************************************************/

	public final int REFRESH = 0;
	/**
	 * refreshUI posts REFRESH here, so the idle timeout is handled on the main thread. On the
	 * merchant, login and demo entry pages it closes the activity; on SWIPE_PAGE it shows a
	 * timeout toast and returns to SALE_OPTION; on any other page it exits in demo mode and
	 * otherwise sends a logout request through a new MainMenu.
	 */
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH: {
				switch (getCurrentPage()) {
				case MERCHANT_PAGE:
				case LOGIN_PAGE:
				case DEMO_SIGN_SCREEN: {
					exitApplication();
				}
					break;
				case SWIPE_PAGE: {
					Toast.makeText(getApplicationContext(), "Time out.", Toast.LENGTH_LONG).show();
					setCurrentPage(SALE_OPTION);
					setViewToDisplayablePage();
				}
					break;
				default: {
					if (MODE == DEMO_MODE) {
						exitApplication();
					} else {
						MainMenu menu = new MainMenu(MainActivity.this, "Logout");
						menu.sendLogoutRQ();
					}
				}
					break;
				}
			}
				break;
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so printer-service reports are handled there
	 * and may change the screen: connection states close the progress dialog, writes are counted
	 * to detect the end of a print, and reads on SWIPE_PAGE become trackData.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// States 0 and 5 mark the link as lost and return without redrawing; state 3 marks
				// it up and returns after sending the waiting output; states 1 and 4 fall through
				// to the redraw below the switch.
				switch (msg.arg1) {
				case 0:
					isBTConnected = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					return;
				case 1:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case 3:
					isBTConnected = true;
					// On connect, whatever the current page was waiting for is sent at once: the
					// swipe command, the test print, the pairing slip or the selected receipt
					// copy.
					sendPrintMessage();
					if (getCurrentPage() == SWIPE_PAGE) {
						String message = getResources().getText(R.string.swipe_msg2).toString();
						setMessageToStartedProgress(message);
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					return;
				case 4:
					break;
				case 5:
					isBTConnected = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					return;
				default:
					return;
				}
				// For states 1 and 4 the current page is redrawn unless it is the device list; a
				// swipe in progress is abandoned back to SALE_OPTION.
				if (getCurrentPage() != DISCOVERED_DEVICES) {
					if (getCurrentPage() == SWIPE_PAGE) {
						setCurrentPage(SALE_OPTION);
					}
					setViewToDisplayablePage();
				}
				break;
			case MESSAGE_WRITE:
				// printMessage writes four buffers for each printed text (two commands, the text
				// and the line feeds), so the fourth write marks the end of one print and the
				// counter starts again at 0; a receipt gives counts 1, 2, 3 and 4, and only at 4
				// does the page move on.
				printCount++;
				if (printCount == 4) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					printCount = 0;
					// After a test print the settings menu returns; after the pairing slip the
					// device list is redrawn; on SWIPE_PAGE the swipe screen is left alone.
					if (getCurrentPage() == TEST_PRINT) {
						setCurrentPage(CONFIGURATION_PAGE);
						setViewToDisplayablePage();
					} else if (getCurrentPage() == DISCOVERED_DEVICES) {
						setCurrentPage(DISCOVERED_DEVICES);
						setViewToDisplayablePage();
					} else if (getCurrentPage() != SWIPE_PAGE) {
						setViewToDisplayablePage();
					}
				}
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				// Reads outside SWIPE_PAGE are ignored. The device name prefix picks the parser;
				// with any other prefix trackData keeps its previous value.
				if (getCurrentPage() == SWIPE_PAGE) {
					if (deviceName.startsWith("WOO")) {
						String data = formatWoosimCardReadingData(readMessage.trim());
						// A misread gives no track data, which then fails the validation below.
						trackData = new TrackData(data == null ? "" : data);
					} else if (deviceName.startsWith("MPS")) {
						trackData = new TrackData(readMessage.trim());
					}
					// Clears the start time and ready flag set when the swipe command was sent.
					swipeStartTime = 0;
					isCardReaderReady = false;

					// A valid card redraws SWIPE_PAGE, so loadData builds a new SwipeAmountEmail
					// after trackData was replaced; an invalid card goes back to SALE_OPTION with
					// a toast.
					if (swipeCreditCardValidation()) {
						setCurrentPage(SWIPE_PAGE);
						setViewToDisplayablePage();
					} else {
						showLog("CURR_SELECTED_TRANSACTION_TYPE ::" + CURR_SELECTED_TRANSACTION_TYPE);
						setCurrentPage(SALE_OPTION);
						setViewToDisplayablePage();
						Toast.makeText(getApplicationContext(), "Invalid credit card number.", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_TOAST:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// While no printer is connected on the device list, service toasts are dropped;
				// the progress dialog is still closed first.
				if (!isBTConnected && getCurrentPage() == DISCOVERED_DEVICES) {
				} else {
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	int[] id = { R.layout.changepasscomplete,
			R.layout.changepassword,
			R.layout.passwordpolicy,
			R.layout.forcepasschange,
			R.layout.configuredevice,
			R.layout.showmessage,
			R.layout.loginpage,
			R.layout.main
	};

	/*******************************************************************************************************************************************************************************/

	// Constructor
	public MainActivity() {
		// Runs before onCreate, so it only builds objects that need no window: it picks BASEURL
		// from GATEWAY, replaces the static bean and postData, fetches the job queue and creates
		// the Bluetooth helpers, giving the printer service mHandler for its reports. Since these
		// are static fields, every new activity instance overwrites them.
		showLog("INSIDE constructor");

		if (GATEWAY == UAT) {
			BASEURL = "https://stagegw.transnox.com/servlets/TransNox_API_Server";
		} else if (GATEWAY == PRODUCTION) {
			BASEURL = "https://gateway.transit-pass.com/servlets/TransNox_API_Server";
		}
		bean = new RequestBean();
		postData = new PostData(this);
		jobReverseRequest = JobQue.createJobQue();
		btConn = new BluetoothConnection(this);
		btPrinterService = new BluetoothPrinterService(mHandler);

		prvTime = System.currentTimeMillis();
		// One-letter card codes V, M, R, I, X and J mapped to card names for lookups through
		// cardType.
		cardType.put("V", "Visa Card");
		cardType.put("M", "Master Card");
		cardType.put("R", "Discover Card");
		cardType.put("I", "Diners Card");
		cardType.put("X", "Amex Card");
		cardType.put("J", "JCB Card");
	}

	/*************************************** Life Cycle **************************************************/

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the density is read first, the splash layout is shown, the card
		// reader is set up, and 2000 ms later the demo sign-in screen replaces the splash. The
		// idle timer then starts with 3,600,000 ms (1000 × 60 × 60, one hour) when
		// BUILD_FOR_DEPLOYMENT is false and 600,000 ms (ten minutes) otherwise; with the default
		// flags it is ten minutes.
		super.onCreate(savedInstanceState);
		showLog("INSIDE onCreate");
		initDeviceMode();
		try {
			setContentView(R.layout.splash);

			InitializeReader();

			int duration = 2000;
			// The delayed Runnable runs on the main thread, so it may set the layout; it fires
			// whether or not the user touched the splash.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setCurrentPage(DEMO_SIGN_SCREEN);
					setViewToDisplayablePage();
				}
			}, duration);
			if (!BUILD_FOR_DEPLOYMENT) {
				waiter = new Waiter(MainActivity.this, 1000 * 60 * 60);
			} else {
				waiter = new Waiter(MainActivity.this, 1000 * 60 * 10);
			}
			waiter.start();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in MainActivity::" + e.toString());
		}
	}

	/**
	 * Reads the density of the default display and keeps it only for the low, medium, high and
	 * extra-high buckets; any other density leaves DEVICE_DENSITY at its previous value, 0 on
	 * first run.
	 */
	public void initDeviceMode() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				DEVICE_DENSITY = DisplayMetrics.DENSITY_HIGH;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				DEVICE_DENSITY = DisplayMetrics.DENSITY_MEDIUM;
				break;
			case DisplayMetrics.DENSITY_LOW:
				DEVICE_DENSITY = DisplayMetrics.DENSITY_LOW;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				DEVICE_DENSITY = DisplayMetrics.DENSITY_XHIGH;
				break;

			default:
				break;
			}
			showLog("##### Device Density #####" + DEVICE_DENSITY);
		} catch (Exception e) {
			showLog("Error in initDeviceMode ::" + e.toString());
		}
	}

	/**
	 * Scans every feature the system reports and returns true at the first whose name equals
	 * feature; entries with a null name are skipped, and no match or an exception gives false.
	 */
	public final static boolean isFeatureAvailable(Context context, String feature) {
		boolean result = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			FeatureInfo[] featureList = packageManager.getSystemAvailableFeatures();
			for (FeatureInfo f : featureList) {
				if (f.name != null && f.name.equals(feature)) {
					showLog("*** " + feature + " feature available ***");
					return true;
				}
			}
		} catch (Exception e) {
			showLog("Error in isFeatureAvailable ::" + e.toString());
		}
		return result;
	}

	public void initDemoMode() {
		try {
			// The names must change before initDataBase, which hands them to the adapters; from
			// then on this session reads and writes only the Demo_ databases.
			DBMERINFO = "Demo_MPass_MerInfo";
			DBLASTURLINFO = "Demo_MPass_LastUrlInfo";
			DBLOGININFO = "Demo_MPass_LoginInfo";
			DBTRANSIDINFO = "Demo_MPass_TransIDInfo";
			DBEXTERNALIDINFO = "Demo_MPass_ExternalIDInfo";
			DBSERVICEURLSINFO = "Demo_MPass_ServiceUrlsInfo";
			TBMERINFO = "Demo_MerInfo";
			TBLASTURLINFO = "Demo_LastURLInfo";
			TBLOGININFO = "Demo_LoginInfo";
			TBTRANSIDINFO = "Demo_TransIDInfo";
			TBEXTERNALIDINFO = "Demo_ExternalIDInfo";
			TBSERVICEURLSINFO = "Demo_ServiceUrlsInfo";
			// initDataBase replaces every static adapter, then row 1 of the last-device table
			// restores the printer name and address used before; with no such row both keep their
			// current values.
			initDataBase();
			mDbLastURLInfo.open();
			Cursor cr = mDbLastURLInfo.fetchRecord(1);
			startManagingCursor(cr);
			if (cr.getCount() > 0) {
				int colIndex1 = cr.getColumnIndex(KEY_DEVNAME);
				int colIndex2 = cr.getColumnIndex(KEY_BTADDRESS);
				deviceName = cr.getString(colIndex1);
				btAddress = cr.getString(colIndex2);
			}
			stopManagingCursor(cr);
			cr.close();
			mDbLastURLInfo.close();

			// Fixed demo credentials are picked by GATEWAY; any other GATEWAY value leaves the
			// bean's credentials as they were.
			if (GATEWAY == UAT) {
				bean.setRb_MerchantID("UAT_MERCHANT_ID");
				bean.setRb_DeviceID("UAT_DEVICE_ID");
				bean.setRb_UserID("UAT_USER_ID");
				bean.setRb_Password("UAT_PASSWORD");
			} else if (GATEWAY == PRODUCTION) {
				bean.setRb_MerchantID("PROD_MERCHANT_ID");
				bean.setRb_DeviceID("PROD_DEVICE_ID");
				bean.setRb_UserID("PROD_USER_ID");
				bean.setRb_Password("PROD_PASSWORD");
			}

			// Back to MENU so the back key is handled again.
			setAppState(MENU);
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in initDemoMode() ::" + e.toString());
		}
	}

	/**
	 * Same as initDemoMode but keeps the normal database names and fills no credentials;
	 * loadSigninPage reads the merchant and device ids from the merchant table instead.
	 */
	public void initSigninMode() {
		try {
			initDataBase();
			mDbLastURLInfo.open();
			Cursor cr = mDbLastURLInfo.fetchRecord(1);
			startManagingCursor(cr);
			if (cr.getCount() > 0) {
				int colIndex1 = cr.getColumnIndex(KEY_DEVNAME);
				int colIndex2 = cr.getColumnIndex(KEY_BTADDRESS);
				deviceName = cr.getString(colIndex1);
				btAddress = cr.getString(colIndex2);
			}
			stopManagingCursor(cr);
			cr.close();
			mDbLastURLInfo.close();

			setAppState(MENU);
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in initSigninMode() ::" + e.toString());
		}
	}

	/**
	 * Creates a new adapter for each store on every call, replacing the static ones, and registers
	 * each table with version 1. The paired-device table uses the same two columns as the
	 * last-device table, so both store rows of device name and address. The image adapter gets no
	 * initDB call here.
	 */
	public void initDataBase() {
		try {
			mDbMerInfo = new DbAdapter(this);
			mDbLastURLInfo = new DbAdapter(this);
			mDbLoginInfo = new DbAdapter(this);
			mDbChangePasswordInfo = new DbAdapter(this);
			mDbServiceURLsInfo = new DbAdapter(this);
			mDbTransIDsInfo = new DbAdapter(this);
			mDbExternalIDInfo = new DbAdapter(this);
			mDbImageAdapter = new ImageDbAdapter(this);

			mDbMerInfo.initDB(DBMERINFO, TBMERINFO, 1);
			mDbMerInfo.initDBFields(new String[] { KEY_MID, KEY_TID });
			mDbLastURLInfo.initDB(DBLASTURLINFO, TBLASTURLINFO, 1);
			mDbLastURLInfo.initDBFields(new String[] { KEY_DEVNAME, KEY_BTADDRESS });
			mDbServiceURLsInfo.initDB(DBSERVICEURLSINFO, TBSERVICEURLSINFO, 1);
			mDbServiceURLsInfo.initDBFields(new String[] { KEY_DEVNAME, KEY_BTADDRESS });
			mDbLoginInfo.initDB(DBLOGININFO, TBLOGININFO, 1);
			mDbLoginInfo.initDBFields(new String[] { KEY_LOGIN });
			mDbTransIDsInfo.initDB(DBTRANSIDINFO, TBTRANSIDINFO, 1);
			mDbTransIDsInfo.initDBFields(new String[] { KEY_TRANSID });
			mDbExternalIDInfo.initDB(DBEXTERNALIDINFO, TBEXTERNALIDINFO, 1);
			mDbExternalIDInfo.initDBFields(new String[] { KEY_EXTERNALID });
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in initDataBase()::" + e.toString());
		}
	}

	/**
	 * Every merchant row is visited and each one overwrites the bean's merchant and device ids, so
	 * the last row's values are kept. The page is chosen and drawn before the cursor is closed,
	 * and each call starts another thread polling the same job queue.
	 */
	public void loadSigninPage() {
		try {
			mDbMerInfo.open();
			Cursor c = mDbMerInfo.fetchAllRecords();
			startManagingCursor(c);
			noOfMerInfoRec = c.getCount();
			if (noOfMerInfoRec > 0) {
				if (c.moveToFirst()) {
					do {
						bean.setRb_MerchantID(c.getString(c.getColumnIndex(KEY_MID)));
						bean.setRb_DeviceID(c.getString(c.getColumnIndex(KEY_TID)));
					} while (c.moveToNext());
				}
				setCurrentPage(LOGIN_PAGE);
			} else {
				setCurrentPage(MERCHANT_PAGE);
			}
			setViewToDisplayablePage();
			stopManagingCursor(c);
			c.close();
			mDbMerInfo.close();
			startJobQThread();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in loadSigninPage()::" + e.toString());
		}
	}

	/**
	 * Second half of a page change: setViewToDisplayablePage has already set the layout, and here
	 * the matching page object is built and registered, which moves the old one into
	 * prevPageInstance. Error and status codes show an alert instead, and the four-argument
	 * showAlert first runs getBackView, so the user lands on the page back leads to with the alert
	 * above it. Screen size is refreshed on every call.
	 */
	public void loadData() {
		try {
			showLog("-- INSIDE loadData --" + getCurrentPage());
			display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			showLog("**** screenWidth ****" + screenWidth + " screenHeight ::" + screenHeight);
			// The server's confirmation message, shown unchanged for each of the unsuccessful-page
			// codes below.
			String message = bean.getRb_confMessage();
			switch (getCurrentPage()) {
			case MERCHANT_PAGE: {
				MerchantPage page = new MerchantPage(MainActivity.this);
				setCurrentPageInstance(page);
			}
				break;
			case LOGIN_PAGE: {
				LoginPage loginpage = new LoginPage(MainActivity.this);
				setCurrentPageInstance(loginpage);
			}
				break;
			case CONFIGURE_DEVICE_PAGE: {
				ConfigureDeviceMessagePage cfdevice = new ConfigureDeviceMessagePage(MainActivity.this);
				setCurrentPageInstance(cfdevice);
			}
				break;
			case MENU_PAGE: {
				MainMenu menu = new MainMenu(this);
				setCurrentPageInstance(menu);
			}
				break;
			case FORCEFULLY_CHANGE_PASS: {
				// showAlert runs getBackView first, so FORCEFULLY_CHANGE_PASS moves on to
				// CHANGE_PIN_PAGE before the alert appears.
				message = getResources().getText(R.string.forcechangepass_msg).toString();
				showAlert(MainActivity.this, "Alert!", message, "OK");
			}
				break;
			case CHANGE_PIN_STATUS_PAGE: {
				message = getResources().getText(R.string.changepassstatus_msg).toString();
				showAlert(MainActivity.this, "", message, "OK");
			}
				break;
			case LOGIN_USUCCESSFUL_PAGE:
			case CHANGE_PIN_USUCCESSFUL_PAGE:
			case FORCE_AUTH__TRANSACTION_UNSUCCESSFUL_PAGE:
			case TRANSACTION_DETAIL_ERROR_PAGE:
			case TRANSACTION_UNSCCESSFUL_PAGE:
			case SEARCH_REPORT_UNSUCCESSFUL_PAGE:
			case REPORT_UNSUCCESSFUL_PAGE:
			case SEARCH_VOID_UNSUCCESSFUL_PAGE:
			case VOID_UNSUCCESSFUL_PAGE:
			case SEARCH_REFUND_UNSUCCESSFUL_PAGE:
			case REFUND_UNSUCCESSFUL_PAGE:
			case SWIPE_TRANSACTION_UNSUCCESSFUL_PAGE: {
				showAlert(MainActivity.this, "Alert!", message, "OK");
			}
				break;
			case EXIT_CONFIRMATION_PAGE: {
				// This overload does not go back first; no new page object is registered for this
				// code, so the MainMenu from MENU_PAGE is still current when its YES button casts
				// it to send the logout.
				showAlert(MainActivity.this, "Alert!", R.string.logout_msg, "YES", "NO");
			}
				break;
			case CONFIG_CHANGE_PIN_PAGE:
			case CHANGE_PIN_PAGE: {
				ChangePasswordPage changePass = new ChangePasswordPage(MainActivity.this);
				setCurrentPageInstance(changePass);
			}
				break;
			case PASSWORDPOLICY_PAGE:
			case CONFIN_PASSWORDPOLICY_PAGE: {
				message = getResources().getText(R.string.passpolicy_msg1).toString();
				showAlert(MainActivity.this, "Password Policy", message, "OK");
			}
				break;
			case SALE_OPTION: {
				SaleMenu salemenu = new SaleMenu(MainActivity.this);
				setCurrentPageInstance(salemenu);
			}
				break;
			case CREDITCARD_DETAILS_FORM: {
				CreditCardDetailPage ccdetail = new CreditCardDetailPage(MainActivity.this);
				setCurrentPageInstance(ccdetail);
			}
				break;
			case ENTER_AMOUNT_EMAIL: {
				SaleEnterAmountEmail saleemail = new SaleEnterAmountEmail(MainActivity.this);
				setCurrentPageInstance(saleemail);
			}
				break;
			case FORCE_AUTH_PAGE: {
				ForceAuthPage forceauth = new ForceAuthPage(MainActivity.this);
				setCurrentPageInstance(forceauth);
			}
				break;
			case FORCE_ENTER_AMOUNT_EMAIL: {
				ForceEnterAmountEmail forceemail = new ForceEnterAmountEmail(MainActivity.this);
				setCurrentPageInstance(forceemail);
			}
				break;
			case FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE:
			case REPRINT_TRANSACTION_PAGE:
			case TRANSACTION_SUMMARY_PAGE:
			case REPORT_TRANSACTION_PAGE:
			case VOID_TRANSACTION_PAGE:
			case REFUND_TRANSACTION_PAGE:
			case PARTIAL_TRANSACTION_SUMMARY_PAGE: {
				TransactionSummeryPage summery = new TransactionSummeryPage(MainActivity.this);
				setCurrentPageInstance(summery);
			}
				break;
			case TRANSACTION_DETAIL_PAGE:
			case SEARCH_TRANSACTION_PAGE:
			case SEARCH_VOID_TRANSACTION_PAGE:
			case SEARCH_REFUND_TRANSACTION_PAGE: {
				GetInfoResult searchresult = new GetInfoResult(MainActivity.this);
				setCurrentPageInstance(searchresult);
			}
				break;
			case REPRINT_ENTER_EMAIL:
			case REPORT_ENTER_EMAIL:
			case VOID_ENTER_EMAIL:
			case REFUND_ENTER_EMAIL: {
				EnterEmail enteremail = new EnterEmail(MainActivity.this);
				setCurrentPageInstance(enteremail);
			}
				break;
			case SEARCH_REPORTS_PAGE:
			case SEARCH_VOID_PAGE:
			case SEARCH_REFUND_PAGE:
			case SHOW_REPORT_PAGE:
			case SEARCH_DUPLICATE_TASKID: {
				SearchTransactionTable searchtable = new SearchTransactionTable(MainActivity.this);
				setCurrentPageInstance(searchtable);
			}
				break;
			case CLEAN_DATABASE_PAGE: {
				CleanDatabase cleandb = new CleanDatabase(MainActivity.this);
				setCurrentPageInstance(cleandb);
			}
				break;
			case CLEAN_DATABASE_SUCCESSFUL_PAGE: {
				message = getResources().getText(R.string.dbcleanup_msg4).toString();
				showAlert(MainActivity.this, "Alert!", message, "OK");
			}
				break;
			case CLEAN_DATABASE_UNSUCESSFUL_PAGE: {
				message = getResources().getText(R.string.dbcleanup_msg2).toString();
				showAlert(MainActivity.this, "Alert!", message, "OK");
			}
				break;
			case DISCOVER_DEVICES: {
				// With Bluetooth on, the saved devices are loaded into dbDeviceList and
				// dbDeviceName before discovery starts; with it off, a progress screen stays up
				// while enableBluetooth runs, and the DISCOVER_DEVICES branch of onActivityResult
				// starts discovery once Bluetooth is on.
				if (btConn.isBluetoothEnabled()) {
					String discovermsg = getResources().getText(R.string.discoverdevice_msg2).toString();
					startProgress(discovermsg);
					getAllDeviceList();
					btConn.doDiscovery();

				} else {
					String discovermsg = getResources().getText(R.string.discoverdevice_msg4).toString();
					startProgress(discovermsg);
					btConn.enableBluetooth();
				}
			}
				break;
			case DISCOVERED_DEVICES:
			case REMOVE_DEVICE:
			case SETDEFAULT_DEVICE: {
				DiscoverDevice deviceList = new DiscoverDevice(this);
				setCurrentPageInstance(deviceList);
			}
				break;
			case CONFIGURATION_PAGE:
			case TEST_PRINT: {
				ConfigurationMenu configmenu = new ConfigurationMenu(MainActivity.this);
				setCurrentPageInstance(configmenu);
			}
				break;

			case DEMO_SIGN_SCREEN: {
				DemoPage demo = new DemoPage(MainActivity.this);
				setCurrentPageInstance(demo);
			}
				break;
			case SWIPE_PAGE: {
				SwipeAmountEmail swipeemail = new SwipeAmountEmail(MainActivity.this);
				setCurrentPageInstance(swipeemail);
			}
				break;
			case SALE_SIGNATURE_PAGE:
			case SWIPE_SIGNATURE_PAGE:
			case FORCE_SIGNATURE_PAGE:
			case VOID_SIGNATURE_PAGE:
			case REFUND_SIGNATURE_PAGE:
			case REPRINT_SIGNATURE_PAGE:
			case REPORT_SIGNATURE_PAGE: {
				// setViewToDisplayablePage has no case for these codes and set the main layout,
				// which is replaced here by the signature pad in landscape. Registering mView
				// makes the form that opened the pad the previous page object, which clickedDone
				// and the options menu cast to send the payment.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (mView == null) {
					mView = new SignatureView(this);
				}
				// Reset on every entry because the same pad object is reused across signature
				// pages.
				mView.isStore = false;
				setContentView(mView);
				setCurrentPageInstance(mView);
			}
				break;
			case TRANSACTION_PARTIALLY_AUTHORIZED: {
				// A SaleMenu is built on the sale menu layout without being registered here, and
				// the three-choice partial-approval dialog is shown over it.
				new SaleMenu(this);
				customDialogWithAlert();
			}
				break;
			case SIGNATURE_VIEW: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// Rows are walked from last to first and every row whose trimmed _transid equals
				// the bean's transaction id, ignoring case, sets the image, so with several
				// matches the earliest row is the one left on screen.
				mDbImageAdapter.open();
				Cursor c = mDbImageAdapter.fetchAllRecords();
				int noOfSignatureRec = c.getCount();
				byte image[] = null;
				showLog("noOfSignatureRec ::" + noOfSignatureRec);
				if (noOfSignatureRec > 0) {
					if (c.moveToLast()) {
						do {
							String currentTransId = c.getString(c.getColumnIndex("_transid"));
							String _Id = c.getString(c.getColumnIndex("_id"));
							showLog("_Id ::" + _Id);
							showLog("currentTransId ::" + currentTransId + " match with transid ::" + bean.getRb_renviLiaTransID());
							if (currentTransId.trim().equalsIgnoreCase(bean.getRb_renviLiaTransID().trim())) {
								image = c.getBlob(c.getColumnIndexOrThrow("image_data"));
								ImageView view = (ImageView) findViewById(R.id.signatureview);
								view.setImageBitmap(getImage(image));
							}
						} while (c.moveToPrevious());
					}
				}
				c.close();
				mDbImageAdapter.close();

				boolean isImageEmpty = false;
				if (mView != null) {
					isImageEmpty = mView.isEmpty();
				}

				showLog("Image ::" + image + " isEmpty() ::" + isImageEmpty);
				// With no stored image the image view is hidden; otherwise the no-signature text
				// is hidden.
				if (image == null) {
					ImageView signatureView = (ImageView) findViewById(R.id.signatureview);
					signatureView.setVisibility(View.GONE);
				} else {
					TextView noSignatureText = (TextView) findViewById(R.id.signatureText);
					noSignatureText.setVisibility(View.GONE);
				}
			}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in loadData() ::" + e.getMessage());
		}
	}

	/************************************ UI Functionality **********************************************/

	public void setViewToDisplayablePage() {
		// Leaves any progress state, sets the layout for the current page code and then calls
		// loadData to build the page on it. Alert-only codes set no layout here, so the previous
		// screen stays behind the alert; codes without a case get the main layout.
		setAppState(MENU);
		try {
			switch (getCurrentPage()) {
			case MERCHANT_PAGE: {
				setContentView(R.layout.main);
			}
				break;
			case LOGIN_PAGE: {
				setContentView(R.layout.loginpage);
			}
				break;
			case CONFIGURE_DEVICE_PAGE: {
				setContentView(R.layout.configuredevice);
			}
				break;
			case MENU_PAGE: {
				setContentView(R.layout.home);
			}
				break;
			case FORCEFULLY_CHANGE_PASS: {
			}
				break;
			case LOGIN_USUCCESSFUL_PAGE:
			case CHANGE_PIN_STATUS_PAGE:
			case CHANGE_PIN_USUCCESSFUL_PAGE: {
			}
				break;
			case EXIT_CONFIRMATION_PAGE: {
			}
				break;
			case PASSWORDPOLICY_PAGE:
			case CONFIN_PASSWORDPOLICY_PAGE: {
			}
				break;
			case CONFIGURATION_PAGE:
			case TEST_PRINT: {
				setContentView(R.layout.settings_menu);
			}
				break;
			case CONFIG_CHANGE_PIN_PAGE:
			case CHANGE_PIN_PAGE: {
				setContentView(R.layout.changepassword);
			}
				break;
			case SALE_OPTION: {
				setContentView(R.layout.sale_menu);
			}
				break;
			case CREDITCARD_DETAILS_FORM: {
				setContentView(R.layout.creditcarddetail);
			}
				break;
			case ENTER_AMOUNT_EMAIL: {
				setContentView(R.layout.saleamountemail);
			}
				break;
			case FORCE_AUTH_PAGE: {
				setContentView(R.layout.forceauth);
			}
				break;
			case FORCE_ENTER_AMOUNT_EMAIL: {
				setContentView(R.layout.saleamountemail);
			}
				break;
			case FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE:
			case REPRINT_TRANSACTION_PAGE:
			case TRANSACTION_SUMMARY_PAGE:
			case REPORT_TRANSACTION_PAGE:
			case VOID_TRANSACTION_PAGE:
			case REFUND_TRANSACTION_PAGE: {
				setContentView(R.layout.transactionsummery);
			}
				break;
			case TRANSACTION_DETAIL_PAGE:
			case SEARCH_TRANSACTION_PAGE:
			case SEARCH_VOID_TRANSACTION_PAGE:
			case SEARCH_REFUND_TRANSACTION_PAGE: {
				setContentView(R.layout.searchresult);
			}
				break;
			case REPRINT_ENTER_EMAIL:
			case REPORT_ENTER_EMAIL:
			case VOID_ENTER_EMAIL:
			case REFUND_ENTER_EMAIL: {
				setContentView(R.layout.enteremail);
			}
				break;
			case SEARCH_REPORTS_PAGE:
			case SEARCH_VOID_PAGE:
			case SEARCH_REFUND_PAGE:
			case SHOW_REPORT_PAGE:
			case SEARCH_DUPLICATE_TASKID: {
				setContentView(R.layout.transactiontable);
			}
				break;
			case CLEAN_DATABASE_PAGE: {
				setContentView(R.layout.cleandatabase);
			}
				break;
			case DISCOVERED_DEVICES:
			case REMOVE_DEVICE:
			case SETDEFAULT_DEVICE: {
				setContentView(R.layout.devicelist);
			}
				break;
			case DEMO_SIGN_SCREEN: {
				setContentView(R.layout.demo);
			}
				break;
			case SWIPE_PAGE: {
				setContentView(R.layout.swipeamountemail);
			}
				break;
			case PARTIAL_TRANSACTION_SUMMARY_PAGE: {
				setContentView(R.layout.partialtransactionsummery);
			}
				break;
			case TRANSACTION_PARTIALLY_AUTHORIZED: {
				setContentView(R.layout.sale_menu);
			}
				break;
			case SIGNATURE_VIEW: {
				setContentView(R.layout.signatureview);
			}
				break;
			default:
				setContentView(R.layout.main);
				break;
			}
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in setViewToDisplayablePage ::" + e.getMessage());
		}
	}

	public void getBackView() {
		// Every back step except one out of SIGNATURE_VIEW turns printing back on.
		if (getCurrentPage() != SIGNATURE_VIEW) {
			isPrintEnable = true;
		}
		// Maps each page to where back goes; a page without a case keeps its code and is simply
		// redrawn.
		switch (getCurrentPage()) {
		case CONFIGURE_DEVICE_PAGE:
		case CONFIGURATION_PAGE:
		case SALE_OPTION:
		case SEARCH_REPORTS_PAGE:
		case REPORT_TRANSACTION_PAGE:
		case SEARCH_VOID_PAGE:
		case VOID_TRANSACTION_PAGE:
		case SEARCH_REFUND_PAGE:
		case REFUND_TRANSACTION_PAGE:
			setCurrentPage(MENU_PAGE);
			break;
		case MENU_PAGE:
			setCurrentPage(EXIT_CONFIRMATION_PAGE);
			break;
		case FORCEFULLY_CHANGE_PASS:
			setCurrentPage(CHANGE_PIN_PAGE);
			break;
		case LOGIN_USUCCESSFUL_PAGE: {
			// After a failed login, back goes to LOGIN_PAGE when a merchant row exists and to
			// MERCHANT_PAGE when none does.
			mDbMerInfo.open();
			Cursor c = mDbMerInfo.fetchAllRecords();
			startManagingCursor(c);
			noOfMerInfoRec = c.getCount();
			stopManagingCursor(c);
			c.close();
			mDbMerInfo.close();
			if (noOfMerInfoRec > 0) {
				setCurrentPage(LOGIN_PAGE);

			} else {
				setCurrentPage(MERCHANT_PAGE);
			}
			break;
		}
		case CHANGE_PIN_STATUS_PAGE:
			setCurrentPage(LOGIN_PAGE);
			break;
		case CHANGE_PIN_USUCCESSFUL_PAGE:
		case PASSWORDPOLICY_PAGE:
			setCurrentPage(CHANGE_PIN_PAGE);
			break;
		case CONFIG_CHANGE_PIN_PAGE:
		case CLEAN_DATABASE_PAGE:
		case CLEAN_DATABASE_SUCCESSFUL_PAGE:
		case CLEAN_DATABASE_UNSUCESSFUL_PAGE:
		case DISCOVER_DEVICES:
		case DISCOVERED_DEVICES:
		case REMOVE_DEVICE:
		case SETDEFAULT_DEVICE:
		case TEST_PRINT:
			setCurrentPage(CONFIGURATION_PAGE);
			break;
		case CONFIN_PASSWORDPOLICY_PAGE:
		case CONFIG_CHANGE_PIN_USUCCESSFUL_PAGE:
			setCurrentPage(CONFIG_CHANGE_PIN_PAGE);
			break;
		case CREDITCARD_DETAILS_FORM:
		case FORCE_AUTH_PAGE:
		case FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE:
		case EMAIL_PRINT_PAGE:
		case REPRINT_ENTER_EMAIL:
		case REPRINT_TRANSACTION_PAGE:
		case TRANSACTION_SUMMARY_PAGE:
		case SWIPE_PAGE:
		case SWIPE_TRANSACTION_UNSUCCESSFUL_PAGE:
			setCurrentPage(SALE_OPTION);
			break;
		case ENTER_AMOUNT_EMAIL: {
			isPreviousClick = true;
			// The form's values are saved into the bean before it is left, and isPreviousClick
			// marks the return for the detail page that is built next.
			SaleEnterAmountEmail saleemail = (SaleEnterAmountEmail) getCurrentPageInstance();
			saleemail.setBean();
			setCurrentPage(CREDITCARD_DETAILS_FORM);
			break;
		}
		case FORCE_ENTER_AMOUNT_EMAIL: {
			isPreviousClick = true;
			ForceEnterAmountEmail forceemail = (ForceEnterAmountEmail) getCurrentPageInstance();
			forceemail.setBean();
			setCurrentPage(FORCE_AUTH_PAGE);
			break;
		}
		case FORCE_AUTH__TRANSACTION_UNSUCCESSFUL_PAGE:
			setCurrentPage(FORCE_AUTH_PAGE);
			break;
		case TRANSACTION_DETAIL_PAGE:
		case TRANSACTION_DETAIL_ERROR_PAGE:
			setCurrentPage(EMAIL_PRINT_PAGE);
			break;
		case TRANSACTION_UNSCCESSFUL_PAGE:
			setCurrentPage(CREDITCARD_DETAILS_FORM);
			break;
		case SEARCH_TRANSACTION_PAGE:
		case SEARCH_REPORT_UNSUCCESSFUL_PAGE:
		case REPORT_ENTER_EMAIL:
		case REPORT_UNSUCCESSFUL_PAGE:
			setCurrentPage(SEARCH_REPORTS_PAGE);
			break;
		case SEARCH_VOID_TRANSACTION_PAGE:
		case SEARCH_VOID_UNSUCCESSFUL_PAGE:
		case VOID_ENTER_EMAIL:
		case VOID_UNSUCCESSFUL_PAGE:
			setCurrentPage(SEARCH_VOID_PAGE);
			break;
		case SEARCH_REFUND_TRANSACTION_PAGE:
		case SEARCH_REFUND_UNSUCCESSFUL_PAGE:
		case REFUND_ENTER_EMAIL:
		case REFUND_UNSUCCESSFUL_PAGE:
			setCurrentPage(SEARCH_REFUND_PAGE);
			break;
		case SHOW_REPORT_PAGE:
			setCurrentPage(CLEAN_DATABASE_PAGE);
			break;
		case SALE_SIGNATURE_PAGE:
			setCurrentPage(ENTER_AMOUNT_EMAIL);
			break;
		case SWIPE_SIGNATURE_PAGE:
			setCurrentPage(SWIPE_PAGE);
			break;
		case FORCE_SIGNATURE_PAGE:
			setCurrentPage(FORCE_ENTER_AMOUNT_EMAIL);
			break;
		case VOID_SIGNATURE_PAGE:
			setCurrentPage(VOID_ENTER_EMAIL);
			break;
		case REFUND_SIGNATURE_PAGE:
			setCurrentPage(REFUND_ENTER_EMAIL);
			break;
		case REPRINT_SIGNATURE_PAGE:
			setCurrentPage(REPRINT_ENTER_EMAIL);
			break;
		case REPORT_SIGNATURE_PAGE:
			setCurrentPage(REPORT_ENTER_EMAIL);
			break;
		case SEARCH_DUPLICATE_TASKID:
			// Returns to previousPage, which setCurrentPage set to the page left when this one was
			// entered; the duplicate task id is cleared first.
			showLog("Prvious Page ::" + getPreviousPage());
			strDuplicateTaskID = "";
			setCurrentPage(getPreviousPage());
			break;
		case SIGNATURE_VIEW:
			// Restores portrait because signature screens force landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setCurrentPage(getPreviousPage());
			break;
		}

		// Every branch, including pages without a case, ends by drawing the chosen page.
		setViewToDisplayablePage();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Only the stored screen size is refreshed; the layout is not rebuilt on rotation.
		super.onConfigurationChanged(newConfig);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	public void fixPageLayout() {
		// Only the merchant page is reloaded; any other page is left as it is.
		switch (getCurrentPage()) {
		case MERCHANT_PAGE:
			MerchantPage page = (MerchantPage) getCurrentPageInstance();
			page.reloadPage();
			break;
		}
	}

	public void deleteSensitiveData() {
		searchCardNo = "";
		searchCardType = "";
		searchTransID = "";
		searchTip = "";
		searchTransDate = "";
		searchAuthCode = "";
		searchAmount = "";
	}

	public void startProgress(String message) {
		// CONNECTED makes onKeyDown ignore the back key until the next setViewToDisplayablePage;
		// the animation layout replaces the page and shows message.
		setAppState(CONNECTED);
		setContentView(R.layout.animation);
		TextView lblConnMsg = (TextView) findViewById(R.id.lblConnMsg);
		lblConnMsg.setText(message);

	}

	public void setMessageToStartedProgress(String message) {
		// Checks for null because the label exists only while the animation layout from
		// startProgress is showing; otherwise the call does nothing.
		TextView lblConnMsg = (TextView) findViewById(R.id.lblConnMsg);
		if (lblConnMsg != null)
			lblConnMsg.setText(message);
	}

	public void setMessageInAnimation(int message) {
		// Unlike setMessageToStartedProgress this has no null check, so it needs the animation
		// layout on screen.
		TextView lblConnMsg = (TextView) findViewById(R.id.lblConnMsg);
		lblConnMsg.setText(message);
	}

	public void startProgressDialog(String title, String message, boolean intermediate) {
		// ProgressDialog.show already displays the dialog; the reference is kept so mHandler,
		// onResume and stopProgressDialog can dismiss it.
		progressDialog = ProgressDialog.show(MainActivity.this, title, message, intermediate);
		progressDialog.show();
	}

	public void stopProgressDialog() {
		// Needs a prior startProgressDialog, since progressDialog is null until then.
		progressDialog.dismiss();
	}

	/* Alert With View */
	public void showAlert(Activity activity, String title, int message, String positiveLbl, String negativeLbl) {
		// Two-button alert used for the logout confirmation: the positive button casts the current
		// page object to MainMenu, so it must only be shown while a MainMenu is registered; the
		// negative button just closes the dialog.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MainMenu home = (MainMenu) getCurrentPageInstance();
						home.sendLogoutRQ();
					}
				}).setNegativeButton(negativeLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	public void showAlert(Activity activity, String title, String message, String positiveLbl, String negativeLbl) {
		// Non-cancelable partial-approval choice: the positive button moves to the partial summary
		// and, when the current page object is a SaleEnterAmountEmail, sends its partial email
		// before drawing; the negative button queues a reversal and returns to the sale menu.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setCurrentPage(PARTIAL_TRANSACTION_SUMMARY_PAGE);
						if (getCurrentPageInstance() instanceof SaleEnterAmountEmail) {
							((SaleEnterAmountEmail) getCurrentPageInstance()).sendPartialEmail();
						}
						setViewToDisplayablePage();
					}
				}).setNegativeButton(negativeLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendPartialReversal();
						setCurrentPage(SALE_OPTION);
						setViewToDisplayablePage();
					}
				}).show();

	}

	public void showUniMagAlert(Activity activity, String title, String message, String positiveLbl, String negativeLbl) {
		// Asks whether to use a detected reader. OK sets _isAllowedUniMag and _isUniMagConnected,
		// which the swipe, timeout and storage callbacks check before reacting; Cancel clears
		// both, so later swipe prompts and timeouts are ignored.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title).setCancelable(false)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showLog("--- inside UniMag Alert OK ---");
						_isAllowedUniMag = true;
						_isUniMagConnected = true;
						// the reader talks over the audio jack, so turn the music stream up fully
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								AudioManager.FLAG_SHOW_UI);
					}
				}).setNegativeButton(negativeLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showLog("--- inside UniMag Alert Cancel ---");
						_isAllowedUniMag = false;
						_isUniMagConnected = false;
					}
				}).create().show();
	}

	public static void showAlert(Activity activity, String title, int message, String positiveLbl, final View view) {
		// After OK the focus returns to the view passed in.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						view.requestFocus();
					}
				}).create().show();
	}

	public static void showAlert(Activity activity, String title, int message, String positiveLbl) {
		// One-button alert whose button only closes it.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	AlertDialog deviceNotSupportAlert = null;

	/**
	 * The dialog is kept in deviceNotSupportAlert so doHideTopDlg can dismiss it; a second call
	 * replaces the reference.
	 */
	public void showDeviceNotSupportedAlert(Activity activity, String title, int message, String positiveLbl) {
		deviceNotSupportAlert = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	public static void showLogAlert(Activity activity, String title, String message, String positiveLbl) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	/* Alert Without View */
	static AlertDialog uniMagAlert = null;

	/**
	 * Kept in the static uniMagAlert so doHideTopDlg can dismiss it; this alert has no buttons.
	 */
	public static void showAlert(Activity activity, String title, String message) {
		uniMagAlert = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).show();
	}

	public void showAlert(Activity activity, String title, String message, final String positiveLbl) {
		// getBackView runs before the alert is built, so the page has already changed and been
		// redrawn when the alert appears.
		getBackView();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(activity).setView(layout).setTitle(title)
				.setPositiveButton(positiveLbl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	/***************************************** Custom Dialog **************************************/
	public Dialog customDialogWithOutAlert() {
		// Built by onCreateDialog for DIALOG_PARTIAL_AUTHORIZED; Android keeps and reuses a dialog
		// made that way. Each button closes it first, then pays the balance (partial summary, with
		// the partial email when the current page object is a SaleEnterAmountEmail), cancels
		// (reversal and sale menu) or leaves for the main menu. After an exception the dialog is
		// returned with some buttons unwired.
		final Dialog dialog = new Dialog(this);
		try {
			dialog.setContentView(R.layout.custom_dialog);
			dialog.setTitle("Message");
			dialog.setCancelable(false);

			Button btnPayBalance = (Button) dialog.findViewById(R.id.btnPayBalance);
			btnPayBalance.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					setCurrentPage(PARTIAL_TRANSACTION_SUMMARY_PAGE);
					if (getCurrentPageInstance() instanceof SaleEnterAmountEmail) {
						((SaleEnterAmountEmail) getCurrentPageInstance()).sendPartialEmail();
					}
					setViewToDisplayablePage();
				}
			});

			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					sendPartialReversal();
					setCurrentPage(SALE_OPTION);
					setViewToDisplayablePage();
				}
			});

			Button btnPayByOther = (Button) dialog.findViewById(R.id.btnPayByOther);
			btnPayByOther.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					setCurrentPage(MENU_PAGE);
					setViewToDisplayablePage();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in customDialogWithOutAlert ::" + e.toString());
		}
		return dialog;
	}

	/**
	 * Same three choices as customDialogWithOutAlert, shown as a non-cancelable AlertDialog from
	 * loadData. Each button turns its own text red, draws the next page and only then dismisses
	 * the dialog; cancel and pay-by-other also clear the bean's response code.
	 */
	public void customDialogWithAlert() {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setCancelable(false);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();

			Button btnPayBalance = (Button) layout.findViewById(R.id.btnPayBalance);
			btnPayBalance.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Button) v).setTextColor(Color.RED);
					setCurrentPage(PARTIAL_TRANSACTION_SUMMARY_PAGE);
					// The form is the page before the signature pad (60-62).
					if (getPreviousPageInstance() instanceof SaleEnterAmountEmail) {
						((SaleEnterAmountEmail) getPreviousPageInstance()).sendPartialEmail();
					} else if (getPreviousPageInstance() instanceof SwipeAmountEmail) {
						((SwipeAmountEmail) getPreviousPageInstance()).sendPartialEmail();
					} else if (getPreviousPageInstance() instanceof ForceEnterAmountEmail) {
						((ForceEnterAmountEmail) getPreviousPageInstance()).sendPartialEmail();
					}
					setViewToDisplayablePage();
					alertDialog.dismiss();
				}
			});

			Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Button) v).setTextColor(Color.RED);
					sendPartialReversal();
					bean.setRb_ResponceCode("");
					setCurrentPage(SALE_OPTION);
					setViewToDisplayablePage();
					alertDialog.dismiss();
				}
			});

			Button btnPayByOther = (Button) layout.findViewById(R.id.btnPayByOther);
			btnPayByOther.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Button) v).setTextColor(Color.RED);
					bean.setRb_ResponceCode("");
					setCurrentPage(MENU_PAGE);
					setViewToDisplayablePage();
					alertDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in customDialogWithAlert ::" + e.toString());
		}
	}

	public void showPrtialAuthrozed() {
		try {
			// Lists the three partial-approval options, but picking one only closes the list and
			// logs the index.
			final CharSequence[] items = { "Pay Balance by Credit Card", "Cancel Transaction", "Pay Bal through other mode" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Partially Approved");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					showLog("selected item ::" + item);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in showPrtialAuthrozed ::" + e.toString());
		}
	}

	public void sendPartialReversal() {
		// Takes the last external id row, keeps the text before its first '#', queues a reversal
		// job for that id to BASEURL, and deletes the local transaction id rows for the bean's
		// transaction. With no external rows the id stays empty and is still queued. Any exception
		// is only logged.
		try {
			String strCurrExID = "";
			mDbExternalIDInfo.open();
			Cursor c = mDbExternalIDInfo.fetchAllRecords();
			if (c.moveToLast()) {
				String strRecordID = c.getString(c.getColumnIndex("_id"));
				String strRecord = c.getString(c.getColumnIndex(KEY_EXTERNALID));
				strCurrExID = TrackData.split('#', strRecord)[0];
			}
			c.close();
			mDbExternalIDInfo.close();
			jobReverseRequest.addJob(new JobReverseRequest(BASEURL, postData.createReversalRequest(strCurrExID), strCurrExID));
			deleteTransaction(mDbTransIDsInfo, MainActivity.bean.getRb_renviLiaTransID());
		} catch (Exception e) {
			showLog("Error in SaleEnterAmountEmail sendReversalRQ ::" + e.toString());
		}
	}

	/*
	 * Date methods
	 */

	public void showCustomCalendar(View view) {
		try {
			// Stores the pressed button so mMonthYearSetListener can write to it, then opens the
			// month-year picker through onCreateDialog.
			calendarButton = (Button) view;
			showDialog(MONTHYEARDATESELECTOR_ID);
		} catch (Exception e) {
			RenviliaLog.addLog("Error in show calendar ::" + e.toString());
		}
	}

	public void showDefaultCalendar(View view) {
		// Same as showCustomCalendar for the full-date picker and mDateSetListener.
		calendarButton = (Button) view;
		showDialog(DEFAULTDATESELECTOR_ID);
	}

	protected Dialog onCreateDialog(int id) {
		// Android calls this the first time each id is shown; both pickers receive the current
		// date. Ids without a case, or an exception, give null.
		Calendar c = null;
		try {
			c = Calendar.getInstance();
			switch (id) {
			case DEFAULTDATESELECTOR_ID:
				return new DefaultDateSlider(this, mDateSetListener, c);
			case MONTHYEARDATESELECTOR_ID:
				return new MonthYearDateSlider(this, mMonthYearSetListener, c);
			// Partial Authorization
			case DIALOG_PARTIAL_AUTHORIZED:
				return customDialogWithOutAlert();
			}
		} catch (Exception e) {
			RenviliaLog.addLog("Error - Create Dialog ::" + e.toString());
		}
		return null;
	}

	public static void deleteTransaction(DbAdapter adapter, String transaction_ID) {
		// Walks every row from last to first and deletes each one whose text before the first '#'
		// equals transaction_ID, ignoring case and surrounding spaces, so all duplicates go. For
		// example a stored "TX9#extra" is deleted for " tx9 ".
		try {
			adapter.open();
			Cursor c = adapter.fetchAllRecords();
			int noOfTransIDRec = c.getCount();
			if (noOfTransIDRec > 0) {
				if (c.moveToLast()) {
					do {
						String cuuRec = c.getString(c.getColumnIndex(KEY_TRANSID));
						String id = c.getString(c.getColumnIndex("_id"));
						String[] transid = TrackData.split('#', cuuRec);
						if (transaction_ID.trim().equalsIgnoreCase(transid[0].trim())) {
							adapter.deleteRecord(new Long(id).longValue());
						}
					} while (c.moveToPrevious());
				}
			}
			c.close();
			adapter.close();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in deleteTransaction ::" + e.toString());
		}
	}

	public static void deleteExternalTransID(DbAdapter adapter, String transaction_ID) {
		// Same matching as deleteTransaction, applied to the external id column.
		try {
			adapter.open();
			Cursor c = adapter.fetchAllRecords();
			int noOfTransIDRec = c.getCount();
			if (noOfTransIDRec > 0) {
				if (c.moveToLast()) {
					do {
						String cuuRec = c.getString(c.getColumnIndex(KEY_EXTERNALID));
						String id = c.getString(c.getColumnIndex("_id"));
						String[] transid = TrackData.split('#', cuuRec);
						if (transaction_ID.trim().equalsIgnoreCase(transid[0].trim())) {
							adapter.deleteRecord(new Long(id).longValue());
						}
					} while (c.moveToPrevious());
				}
			}
			c.close();
			adapter.close();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in deleteTransaction ::" + e.toString());
		}
	}

	/*
	 * String Utilities
	 */

	public static String getAmount(String amount) {
		// Normalises an amount string to exactly two decimals: a leading point gets a zero before
		// it, a missing or one-digit fraction is padded, and a longer fraction is cut, not
		// rounded. Traces: "5" gives "5.00", ".5" becomes "0.5" then "0.50", "12." gives "12.00"
		// and "12.345" gives "12.34".
		String strTransAmount = "" + amount;
		try {
			// Only a string that starts with the point gets the leading zero; the first test,
			// whose body is empty, just skips that branch for one-digit integer parts.
			if (strTransAmount.indexOf(".") == -1 && strTransAmount.length() == 1
					|| (strTransAmount.indexOf(".") > -1 && strTransAmount.substring(0, strTransAmount.indexOf(".")).length() == 1));
			else if (strTransAmount.indexOf(".") == 0)
				strTransAmount = "0" + strTransAmount;
			if (strTransAmount.indexOf(".") == -1)
				strTransAmount += ".00";
			else if (strTransAmount.indexOf(".") > -1) {
				String str = strTransAmount.substring(strTransAmount.indexOf(".") + 1, strTransAmount.length());
				if (str.length() == 1)
					strTransAmount += "0";
				else if (str.length() == 0)
					strTransAmount += "00";
				else if (str.length() > 2)
					strTransAmount = strTransAmount.substring(0, strTransAmount.indexOf(".") + 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in getAmount ::" + e.toString());
		}
		return strTransAmount;
	}

	public static boolean emailValidation(String emailAdress) {
		boolean flag = true;
		if (emailAdress.length() > 0) {
			if (emailAdress.indexOf('@') != emailAdress.lastIndexOf('@') || emailAdress.lastIndexOf('@') == -1
					|| emailAdress.lastIndexOf('.') == -1 || emailAdress.lastIndexOf('.') < emailAdress.lastIndexOf('@')
					|| emailAdress.endsWith(".") || emailAdress.endsWith("_")
					|| emailAdress.indexOf(" ") > -1 || emailAdress.startsWith(" ")) {
				flag = false;
			} else {
				if (emailAdress.lastIndexOf('.') == -1) {
					flag = false;
				}
			}
		} else {
			flag = false;
		}
		return flag;
	}

	public static String getFormatedDateTime(String date) {
		// Zero-pads each one-digit part of a "M/D/YYYY H:M:S" string. Lengths are measured on the
		// original string, but zeros go into the buffer at fixed offsets 0, 3, 11, 14 and 17,
		// which assume earlier parts already padded and a four-digit year; so "1/2/YYYY 3:4:5"
		// becomes "01/02/YYYY 03:04:05".
		StringBuffer sampleDate = new StringBuffer(date);
		if (date.substring(0, date.indexOf("/")).length() == 1)
			sampleDate.insert(0, '0');
		if (date.substring(date.indexOf("/") + 1, date.lastIndexOf('/')).length() == 1)
			sampleDate.insert(3, '0');
		if (date.substring(date.indexOf(" ") + 1, date.indexOf(":")).length() == 1)
			sampleDate.insert(11, '0');
		if (date.substring(date.indexOf(":") + 1, date.lastIndexOf(':')).length() == 1)
			sampleDate.insert(14, '0');
		if (date.substring(date.lastIndexOf(':') + 1, date.length()).length() == 1)
			sampleDate.insert(17, '0');
		return sampleDate.toString();
	}

	/********************************************************** Options Function ***************************************************************************/
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// DONE does what clickedDone does and CLEAR clears the pad, while BACK only runs
		// getBackView, without copying the signature into the bean as clickedBack does.
		boolean handled = true;
		switch (item.getItemId()) {
		case CLEAR_ID:
			mView.clear();
			break;
		case DONE_ID:
			mView.setDrawingCacheEnabled(true);
			bean.setRb_SignatureData(mView.getSignatreImage(mView));
			boolean isSDCardPresent = true;
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				isSDCardPresent = false;
				Toast.makeText(getApplicationContext(), "Attaching signature failed.", Toast.LENGTH_LONG).show();
			}
			if (isSDCardPresent) {
				storeSignatureInFile();
			}
			if (getCurrentPage() == SALE_SIGNATURE_PAGE) {
				SaleEnterAmountEmail saleemail = (SaleEnterAmountEmail) getPreviousPageInstance();
				saleemail.sendProcessPaymentRQ();
			} else if (getCurrentPage() == SWIPE_SIGNATURE_PAGE) {
				SwipeAmountEmail swipeemail = (SwipeAmountEmail) getPreviousPageInstance();
				swipeemail.sendProcessPaymentRQ();
			} else if (getCurrentPage() == FORCE_SIGNATURE_PAGE) {
				ForceEnterAmountEmail forceemail = (ForceEnterAmountEmail) getPreviousPageInstance();
				forceemail.sendProcessPaymentRQ();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case BACK_ID:
			getBackView();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	public static Bitmap getImage(byte[] image) {
		// Decodes stored signature bytes; BitmapFactory returns null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	public void clickedBack() {
		// Copies the pad image into the bean before leaving, marks isNext, restores portrait and
		// goes back to the form that opened the pad.
		try {
			mView.setDrawingCacheEnabled(true);
			bean.setRb_SignatureData(mView.getSignatreImage(mView));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			isNext = true;
			getBackView();
		} catch (Exception e) {
			showLog("Error in clickedClear ::" + e.toString());
		}
	}

	public void clickedClear() {
		// Any error, such as no pad having been created yet, is only logged.
		try {
			mView.clear();
		} catch (Exception e) {
			showLog("Error in clickedClear ::" + e.toString());
		}
	}

	public void clickedDone() {
		// Finishes a signature: the pad image goes into the bean, a copy is written to external
		// storage when it is mounted (otherwise a toast reports the failure), and the form that
		// opened the pad, now the previous page object, sends the payment request. Only the sale,
		// swipe and force signature pages send here; the void, refund, reprint and report ones
		// just restore portrait.
		try {
			mView.setDrawingCacheEnabled(true);
			bean.setRb_SignatureData(mView.getSignatreImage(mView));
			boolean isSDCardPresent = true;
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				isSDCardPresent = false;
				Toast.makeText(getApplicationContext(), "Attaching signature failed.", Toast.LENGTH_LONG).show();
			}
			if (isSDCardPresent) {
				storeSignatureInFile();
			}
			if (getCurrentPage() == SALE_SIGNATURE_PAGE) {
				SaleEnterAmountEmail saleemail = (SaleEnterAmountEmail) getPreviousPageInstance();
				saleemail.sendProcessPaymentRQ();
			} else if (getCurrentPage() == SWIPE_SIGNATURE_PAGE) {
				SwipeAmountEmail swipeemail = (SwipeAmountEmail) getPreviousPageInstance();
				swipeemail.sendProcessPaymentRQ();
			} else if (getCurrentPage() == FORCE_SIGNATURE_PAGE) {
				ForceEnterAmountEmail forceemail = (ForceEnterAmountEmail) getPreviousPageInstance();
				forceemail.sendProcessPaymentRQ();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			showLog("Error in clickedDone ::" + e.toString());
		}
	}

	public void storeSignatureInFile() {
		// Writes the pad image to sign.jpg in the app folder on external storage on a new thread,
		// creating the folder first; the method returns before the file is written, and
		// sendEmailUsingClient attaches the file at that same path.
		Thread fileSave = new Thread() {
			public void run() {
				File pngDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvilia.image/flotsam");
				// Create the storage directory if it does not exist
				if (!pngDir.exists()) {
					boolean isDirMade = pngDir.mkdirs();
					showLog("isDirMade ::" + isDirMade);
				}
				File pngFile = new File(pngDir, "sign.jpg");
				showLog("file path --------->" + pngFile.getAbsolutePath());
				mView.saveSignatureToFile(mView, pngFile.getAbsolutePath());
				Uri pngUri = Uri.fromFile(pngFile);
			}
		};
		fileSave.start();
	}

	public void contactData(Uri contactData) {
		// Reads the picked contact, collects all of its email addresses and puts them into the
		// email field of the current form: one address is filled in, several open a chooser, and
		// none leave the field empty. Only the listed pages provide a field; on others email stays
		// null and the error is logged.
		String emailid = null;
		Vector multipleEmail = new Vector();
		try {
			Cursor c = managedQuery(contactData, null, null, null, null);
			// Only the first row of the contact query is used.
			if (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { id }, null);
				while (emailCur.moveToNext()) {
					// This would allow you get several email addresses
					emailid = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					if (emailid != null)
						multipleEmail.addElement(emailid);
					showLog("email id ::" + emailid);
				}
				emailCur.close();
			}
			EditText email = null;
			switch (getCurrentPage()) {
			case ENTER_AMOUNT_EMAIL: {
				SaleEnterAmountEmail saleemail = (SaleEnterAmountEmail) getCurrentPageInstance();
				email = saleemail.mailField;
			}
				break;
			case SWIPE_PAGE: {
				SwipeAmountEmail swipeemail = (SwipeAmountEmail) getCurrentPageInstance();
				email = swipeemail.mailField;
			}
				break;
			case FORCE_ENTER_AMOUNT_EMAIL: {
				ForceEnterAmountEmail forceemail = (ForceEnterAmountEmail) getCurrentPageInstance();
				email = forceemail.mailField;
			}
				break;
			case REPRINT_ENTER_EMAIL:
			case REPORT_ENTER_EMAIL:
			case VOID_ENTER_EMAIL:
			case REFUND_ENTER_EMAIL: {
				EnterEmail enteremail = (EnterEmail) getCurrentPageInstance();
				email = enteremail.mailField;
			}
				break;
			}
			// Clearing first means an old address never stays in the field when the contact has
			// none or when the chooser is left without a pick.
			email.setText("");
			if (multipleEmail.size() > 1) {
				alertForMultipleEmailId(multipleEmail, email);
			} else {
				if (emailid != null) {
					email.setText(emailid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in reading contactData ::" + e.toString());
		}
	}

	public void alertForMultipleEmailId(Vector multipleEmail, final EditText email) {
		// Copies the addresses into an array so the click handler can set the chosen one by its
		// index.
		final String items[] = new String[multipleEmail.size()];
		multipleEmail.copyInto(items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a Email Id");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				email.setText(items[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Refresh UI Function
	 */

	public void refreshUI() {
		// Posts to hRefresh so the refresh runs on the main thread, whatever thread calls this.
		hRefresh.sendEmptyMessage(REFRESH);
	}

	/*************************************************** Bluetooth connection *******************************************************/

	// Result handling
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a picked contact the email field is filled. After a Bluetooth enable request the
		// waiting action resumes by page: swipe sends the swipe command, test print prints,
		// discovery starts scanning, and any other page selects the merchant or customer copy and
		// prints. When already connected the output is sent at once; otherwise connect() runs and
		// mHandler sends it when state 3 arrives. A refusal goes back from swipe, discovery and
		// test print and redraws any other page.
		switch (requestCode) {
		case PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				contactData(contactData);
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				if (getCurrentPage() == SWIPE_PAGE) {
					if (btConn.isBluetoothEnabled()) {
						String message = getResources().getText(R.string.swipe_msg1).toString();
						setMessageToStartedProgress(message);
						if (isBTConnected) {
							sendSwipeCardRQ();
						} else {
							BluetoothDevice device = btConn.getBTAdapter().getRemoteDevice(getBTAddress());
							btPrinterService.connect(device);
						}
					} else {
						setCurrentPage(SALE_OPTION);
						setViewToDisplayablePage();
					}
				} else if (getCurrentPage() == TEST_PRINT) {
					if (btConn.isBluetoothEnabled()) {
						if (isBTConnected) {
							sendTestPrintRQ();
						} else {
							String message = "Printing Test Print Please wait...";
							setMessageToStartedProgress(message);
							BluetoothDevice device = btConn.getBTAdapter().getRemoteDevice(getBTAddress());
							btPrinterService.connect(device);
						}
					} else {
						setCurrentPage(CONFIGURATION_PAGE);
						setViewToDisplayablePage();
					}
				} else if (getCurrentPage() == DISCOVER_DEVICES) {
					if (btConn.isBluetoothEnabled()) {
						btConn.doDiscovery();
					} else {
						setCurrentPage(CONFIGURATION_PAGE);
						setViewToDisplayablePage();
					}
				} else {
					if (btConn.isBluetoothEnabled()) {
						String message;
						if (printCopySelected == 0) {
							message = "Printing Merchant Copy Please wait...";
							printingCopy = merchantCopy;
						} else {
							message = "Printing Customer Copy Please wait...";
							printingCopy = customerCopy;
						}
						setMessageToStartedProgress(message);
						if (isBTConnected) {
							sendReceiptPrintRQ();
						} else {
							BluetoothDevice device = btConn.getBTAdapter().getRemoteDevice(getBTAddress());
							btPrinterService.connect(device);
						}
					} else {
						setViewToDisplayablePage();
					}
				}
			} else {
				if (getCurrentPage() == SWIPE_PAGE || getCurrentPage() == DISCOVER_DEVICES
						|| getCurrentPage() == TEST_PRINT) {
					getBackView();
				} else {
					setViewToDisplayablePage();
				}
			}
			break;
		}
	}

	/**
	 * Sends whatever the current page is waiting to print; it runs when the connection comes up
	 * and on the worker threads. On the device list it prints a pairing slip and saves the device
	 * both as a paired device and as the last one used; on TEST_PRINT it prints a fixed test text;
	 * on SWIPE_PAGE it arms the reader and sends the swipe command.
	 */
	public void sendPrintMessage() {
		if (getCurrentPage() == DISCOVERED_DEVICES) {
			String message = "\nService Discovered\nfor " + deviceName + "\nPaired Service\n";
			printMessage(message);
			String[] stringData = { deviceName, btAddress };
			mDbServiceURLsInfo.open();
			mDbServiceURLsInfo.createRecord(stringData);
			mDbServiceURLsInfo.close();
			saveLastUrl();
		} else if (getCurrentPage() == TEST_PRINT) {
			String message = "\nMobile Payment Acceptance Ver:1.0\n" + "Test Print";
			printMessage(message);
		} else if (getCurrentPage() != SWIPE_PAGE) {
			// Receipt text marks line breaks with a backslash and one following character: the
			// character after each backslash is dropped and the backslash becomes a newline. For
			// example the characters A, backslash, n, B print as A on one line and B on the next.
			StringBuffer cCopy = new StringBuffer(printingCopy);
			for (int i = 0; i < cCopy.length(); i++) {
				if (cCopy.charAt(i) == '\\' && i < cCopy.length()) {
					cCopy = cCopy.deleteCharAt(i + 1);
				}
			}
			printingCopy = cCopy.toString().replace('\\', '\n');
			printMessage(printingCopy);
		} else {
			// Arms the swipe; mHandler clears the start time and ready flag when the read arrives.
			swipeStartTime = System.currentTimeMillis();
			isCardReaderReady = true;
			printMessage("");
		}
	}

	/**
	 * Read position in tempData used by getByte; formatWoosimCardReadingData resets it to 0 before
	 * each parse.
	 */
	public int cnt = 0;
	private String tempData, trackOne, trackTwo;
	/**
	 * The last tracks parsed by formatWoosimCardReadingData.
	 */
	public String track1 = "", track2 = "";

	/**
	 * Returns the next character of tempData as an int and advances, or -1 without advancing once
	 * the end is reached.
	 */
	public int getByte() {
		int ch = -1;
		if (cnt < tempData.length()) {
			ch = tempData.charAt(cnt);
			cnt++;
		}

		return (ch);
	}

	/**
	 * Rebuilds track text from one raw read. Four values are skipped; when the fifth is 28, the
	 * first track starts with '%' and the sixth value and collects values until the next 28 or the
	 * end of data, then '?' is added. If that ended on 28, a second track is collected up to the
	 * next 28, after which three more values are skipped. The result is track one when longer than
	 * six characters, track one plus track two when track two is longer than six, and null
	 * otherwise.
	 */
	public String formatWoosimCardReadingData(String readData) {
		String trackData = null;
		cnt = 0;
		trackTwo = null;
		try {
			tempData = readData;
			showLog("First time inside  formatWoosimCardReadingData");
			char[] ch = {};
			int charTemp;
			int char2;
			StringBuffer buffer = new StringBuffer();
			boolean flag1 = true;
			String temp;

			for (int j = 0; j < 4; j++) {
				getByte();
			}
			int char5 = getByte();

			char2 = getByte();
			charTemp = getByte();
			// If the fifth value is not 28 nothing is collected, so track one is just "?", too
			// short to be used alone.
			if (char5 == 28) {
				showLog("\nSwipe was good...");
				buffer.append(PERCENTAGE_SIGN);
				buffer.append((char) char2);

				while ((flag1) && (charTemp != 28)) {
					// 125 escapes the next byte, which is stored XOR 0x20
					if (charTemp == 125) {
						charTemp = getByte();

						ch = new char[] { (char) charTemp };
						temp = new String(ch);
						charTemp = (char) (temp.getBytes()[0] ^ 0x20);

					}

					buffer.append((char) charTemp);
					charTemp = getByte();
					// Running out of data counts as the end of the track, so a short read still
					// ends the loop.
					if (charTemp == -1)
						charTemp = 28;

				}
			}

			String data = buffer.toString();
			int len = data.length();

			trackOne = data.trim() + QUESTION_MARK_SIGN;
			track1 = trackOne;

			StringBuffer buffer1 = new StringBuffer();
			if (charTemp == 28) {
				while (flag1) {
					charTemp = getByte();
					if (charTemp == -1)
						charTemp = 28;
					if (charTemp == 28) {
						getByte();
						getByte();
						getByte();
						break;
					} else if (charTemp == 125) {
						charTemp = getByte();

						ch = new char[] { (char) charTemp };
						temp = new String(ch);
						charTemp = (char) (temp.getBytes()[0] ^ 0x20);
					}
					buffer1.append((char) charTemp);
				}

				trackTwo = buffer1.toString();
				track2 = trackTwo;
			}

			if (trackOne != null && trackOne.length() > 6) {
				trackData = trackOne;
			} else {
				trackData = null;
			}
			if (trackTwo != null && trackTwo.length() > 6) {
				trackData = trackOne.trim() + trackTwo.trim();

			}

			showLog("Woosim Track Data read ::" + (trackData != null));
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in formatWoosimCardReadingData ::" + e.toString());
		}
		return trackData;
	}

	/**
	 * Row 1 of the last-device table is updated when it exists; otherwise a new row is created
	 * with the current name and address.
	 */
	public void saveLastUrl() {
		String[] stringData = { deviceName, btAddress };
		mDbLastURLInfo.open();
		Cursor cr = mDbLastURLInfo.fetchRecord(1);
		startManagingCursor(cr);
		if (cr.getCount() == 0) {
			showLog("Rec crated with id ::" + mDbLastURLInfo.createRecord(stringData));
		} else {
			showLog("is Rec updated ::" + mDbLastURLInfo.updateRecord(1, stringData));
		}
		stopManagingCursor(cr);
		cr.close();
		mDbLastURLInfo.close();
	}

	/**
	 * Deletes the whole last-device database named by DBLASTURLINFO, the demo or the normal one
	 * depending on the mode; returns false when deletion fails or throws.
	 */
	public boolean deleteLastURLDB() {
		boolean flag = false;
		try {
			flag = deleteDatabase(DBLASTURLINFO);
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in deleting database");
		}
		return flag;
	}

	/**
	 * On SWIPE_PAGE the text is ignored and only the swipe command of the printer class chosen by
	 * the name prefix is written; an unknown prefix writes nothing. Otherwise four separate writes
	 * go out: two command buffers, the text in the default charset and four line feeds, and
	 * mHandler counts exactly these four writes to know the print has finished.
	 */
	public void printMessage(String message) {
		if (getCurrentPage() == SWIPE_PAGE) {
			showLog("Device name ::" + deviceName);
			Printer currPrinter = null;
			if (deviceName.startsWith("WOO")) {
				currPrinter = new WoosimPrinter();
			} else if (deviceName.startsWith("MPS")) {
				currPrinter = new MobileProPrinter();
			}
			if (currPrinter != null)
				btPrinterService.write(currPrinter.getSwipeCardCommand());
		} else {
			// Get the message bytes and tell the BluetoothPrinterService to
			// write
			byte[] cmd1 = new byte[3];
			// cmd1's third byte stays 0 from array creation; prtSize has the same first two bytes
			// with 1 as its last.
			cmd1[0] = 27;
			cmd1[1] = 77;
			btPrinterService.write(cmd1);

			byte[] prtSize = { 0x1b, 0x4d, 0x01 };
			btPrinterService.write(prtSize);
			btPrinterService.write(message.getBytes());
			byte[] linefeed = { 10, 10, 10, 10 };
			btPrinterService.write(linefeed);
		}
	}

	/**
	 * Returns true when any paired-device row has the same address as url after trimming both;
	 * unlike the transaction id matching, the comparison is case-sensitive. The cursor and adapter
	 * are closed on both return paths.
	 */
	public boolean isURLPresent(String url) {
		mDbServiceURLsInfo.open();
		Cursor cr = mDbServiceURLsInfo.fetchAllRecords();
		startManagingCursor(cr);
		int noOfRec = cr.getCount();
		if (noOfRec > 0) {
			if (cr.moveToLast()) {
				do {
					int colIndex1 = cr.getColumnIndex(KEY_DEVNAME);
					int colIndex2 = cr.getColumnIndex(KEY_BTADDRESS);
					String name = cr.getString(colIndex1);
					String address = cr.getString(colIndex2);
					if (address.trim().equals(url.trim())) {
						stopManagingCursor(cr);
						cr.close();
						mDbServiceURLsInfo.close();
						return true;
					}
				} while (cr.moveToPrevious());
			}
		}

		stopManagingCursor(cr);
		cr.close();
		mDbServiceURLsInfo.close();

		return false;
	}

	/**
	 * Rebuilds dbDeviceList and dbDeviceName from the saved devices. Rows are read from last to
	 * first, so for a name stored twice the map ends with the earliest row's address while the
	 * name list holds the name twice.
	 */
	public void getAllDeviceList() {
		dbDeviceList.clear();
		dbDeviceName.removeAllElements();
		mDbServiceURLsInfo.open();
		Cursor cr = mDbServiceURLsInfo.fetchAllRecords();
		startManagingCursor(cr);
		int noOfRec = cr.getCount();
		if (noOfRec > 0) {
			if (cr.moveToLast()) {
				do {
					int colIndex1 = cr.getColumnIndex(KEY_DEVNAME);
					int colIndex2 = cr.getColumnIndex(KEY_BTADDRESS);
					String name = cr.getString(colIndex1);
					String address = cr.getString(colIndex2);
					dbDeviceList.put(name, address);
					dbDeviceName.addElement(name);
				} while (cr.moveToPrevious());
			}
		}

		stopManagingCursor(cr);
		cr.close();
		mDbServiceURLsInfo.close();
	}

	/*
	 * Last Devcie used
	 */

	public void getLastURLInfo() {
		// Name and address are reset to empty strings first, so with no row 1 the device is unset
		// instead of keeping earlier values.
		try {
			deviceName = "";
			btAddress = "";
			mDbLastURLInfo.open();
			Cursor cr = mDbLastURLInfo.fetchRecord(1);
			startManagingCursor(cr);
			if (cr.getCount() > 0) {
				int colIndex1 = cr.getColumnIndex(KEY_DEVNAME);
				int colIndex2 = cr.getColumnIndex(KEY_BTADDRESS);
				deviceName = cr.getString(colIndex1);
				btAddress = cr.getString(colIndex2);
			}
			stopManagingCursor(cr);
			cr.close();
			mDbLastURLInfo.close();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in getLastURLInfo::" + e.toString());
		}
	}

	public void sendTestPrintRQ() {
		try {
			// Runs sendPrintMessage on a worker thread so the Bluetooth writes stay off the main
			// thread; the Handler belongs to the calling thread and gets an empty callback once
			// sendPrintMessage returns.
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
				}
			};

			Thread workerThread = new Thread() {
				public void run() {
					sendPrintMessage();
					uiThreadCallback.post(runInUIThread);
				}
			};
			workerThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in sendTestPrintRQ ::" + e.toString());
		}
	}

	public void sendSwipeCardRQ() {
		try {
			// Shows the swipe prompt first, then sends the swipe command on a worker thread; the
			// callback posted back only logs.
			setMessageToStartedProgress(getResources().getText(R.string.swipe_msg2).toString());
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					showLog("--- after swipe ---");
				}
			};

			Thread workerThread = new Thread() {
				public void run() {
					sendPrintMessage();
					uiThreadCallback.post(runInUIThread);
				}
			};
			workerThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in sendSwipeCardRQ ::" + e.toString());
		}
	}

	/**
	 * Accepts the swiped card when its number passes the Luhn check, CreditCard reports a type
	 * other than "INVAILD", and the expiry month is not in the past. The expiry is read as YYMM
	 * with "20" put in front, so "9912" gives year 2099 and month 12, valid through that month.
	 * Any exception, such as a short or non-numeric expiry or no trackData, returns false.
	 */
	public boolean swipeCreditCardValidation() {
		boolean valid = false;
		try {
			int currYear = Calendar.getInstance().get(Calendar.YEAR);
			int currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
			Calendar.getInstance().get(Calendar.DATE);

			String cardNo = MainActivity.trackData.getCCNumber();
			String expiryDate = MainActivity.trackData.getExpiryDate();

			String year = "20" + expiryDate.substring(0, 2);
			String month = expiryDate.substring(2, expiryDate.length());

			if (LuhnCheck.isValid(cardNo) && !CreditCard.getCardType(cardNo)[0].equals("INVAILD")
					&& (Integer.parseInt(year) > currYear || Integer.parseInt(year) == currYear && Integer.parseInt(month) >= currMonth)) {
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	/**
	 * Like sendTestPrintRQ, but the worker waits 1000 ms after the writes before posting its empty
	 * callback.
	 */
	public void sendReceiptPrintRQ() {
		try {
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
				}
			};

			Thread workerThread = new Thread() {
				public void run() {
					sendPrintMessage();
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					uiThreadCallback.post(runInUIThread);
				}
			};
			workerThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in sendTestPrintRQ ::" + e.toString());
		}
	}

	/**
	 * Counts MESSAGE_WRITE reports in mHandler; set back to 0 after each fourth one.
	 */
	int printCount = 0;

	public int getScreeWidth() {
		return screenWidth;
	}

	public int getScreeHeight() {
		return screenHeight;
	}

	public static void setAppState(byte state) {
		appState = state;
	}

	public static byte getAppState() {
		return appState;
	}

	/**
	 * Records the page being left as previousPage before switching; nothing is drawn until
	 * setViewToDisplayablePage runs.
	 */
	public static void setCurrentPage(byte page) {
		setPreviousPage(currentPage);
		currentPage = page;
	}

	public static byte getCurrentPage() {
		return currentPage;
	}

	public static void setPreviousPage(byte page) {
		previousPage = page;
	}

	public static byte getPreviousPage() {
		return previousPage;
	}

	/**
	 * Shifts the current page object into prevPageInstance; loadData calls this for each page
	 * object it builds, so the previous object is the page that was registered just before.
	 */
	public void setCurrentPageInstance(Object obj) {
		prevPageInstance = currPageInstance;
		currPageInstance = obj;
	}

	public Object getCurrentPageInstance() {
		return currPageInstance;
	}

	public Object getPreviousPageInstance() {
		return prevPageInstance;
	}

	public void setBTAddress(String address) {
		btAddress = address;
	}

	public String getBTAddress() {
		return btAddress;
	}

	public void setBTDeviceName(String name) {
		deviceName = name;
	}

	public String getBTDeviceName() {
		return deviceName;
	}

	/************************************************************* General Life Cycle **********************************************************************/

	protected void onStart() {
		super.onStart();
		showLog("INSIDE onStart");

	}

	protected void onRestart() {
		super.onRestart();
		showLog("INSIDE onRestart");
	}

	/**
	 * Closes any progress dialog left from before the pause and starts listening for the reader
	 * again, undoing onPause's unregisterListen.
	 */
	protected synchronized void onResume() {
		super.onResume();
		showLog("INSIDE onResume");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (myUniMagReader != null) {
			myUniMagReader.registerListen();
		}
	}

	protected synchronized void onPause() {
		// Stops a swipe in progress and stops listening for the reader while the activity is not
		// in front.
		super.onPause();
		showLog("INSIDE onPause");
		if (myUniMagReader != null) {
			myUniMagReader.stopSwipeCard();
			myUniMagReader.unregisterListen();
		}
	}

	protected void onStop() {
		super.onStop();
		showLog("INSIDE onStop");
	}

	protected void onDestroy() {
		// Tears down in order: Bluetooth discovery and the printer service, the idle timer, the
		// job-queue loop by clearing jobQFlag, and the reader.
		super.onDestroy();
		try {
			isBTConnected = false;
			// Stop the Bluetooth services
			if (btConn.getBTAdapter() != null) {
				btConn.cancelDiscovery();
			}
			if (btPrinterService != null) {
				btPrinterService.stop();
			}
			if (waiter != null) {
				waiter.stopWaiter();
			}
			jobQFlag = false;
			if (myUniMagReader != null) {
				myUniMagReader.release();
			}
			finish();
			showLog("INSIDE onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in onDestroy ::" + e.toString());
		}
	}

	public void exitApplication() {
		// Only finishes this activity; onDestroy then stops the services and threads.
		finish();
	}

	public void hideKeyboard(EditText editText) {
		// Hides the soft keyboard using the field's window token.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * volatile so the job thread sees onDestroy set it to false and leaves its loop.
	 */
	private volatile boolean jobQFlag = true;

	public void startJobQThread() {
		// Polls the reversal queue in a loop without sleeping and runs jobs one after another on
		// this thread, but only while JobReverseRequest.flgExecuted is true, so a queued job waits
		// while that flag is false. The thread ends once jobQFlag turns false.
		new Thread() {
			public void run() {
				while (jobQFlag) {
					if (jobReverseRequest.containsJob() && JobReverseRequest.flgExecuted) {
						JobReverseRequest job = (JobReverseRequest) jobReverseRequest.getAndRemoveJob();
						job.executeJob();
					}
				}
			}
		}.start();
	}

	/**
	 * Handles the back key: exits on the entry pages, keeps the signature on
	 * the signature pages and otherwise goes back one page.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// While a progress screen is up (state CONNECTED) back is not handled, and every other key
		// is not handled either; false is then returned without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && MainActivity.getAppState() != CONNECTED) {
			if (getCurrentPage() == DEMO_SIGN_SCREEN || getCurrentPage() == MERCHANT_PAGE
					|| getCurrentPage() == LOGIN_PAGE || getCurrentPage() == CHANGE_PIN_PAGE) {
				exitApplication();
			} else if (getCurrentPage() == SALE_SIGNATURE_PAGE || getCurrentPage() == SWIPE_SIGNATURE_PAGE
					|| getCurrentPage() == FORCE_SIGNATURE_PAGE || getCurrentPage() == VOID_SIGNATURE_PAGE
					|| getCurrentPage() == REFUND_SIGNATURE_PAGE || getCurrentPage() == REPORT_SIGNATURE_PAGE
					|| getCurrentPage() == REPRINT_SIGNATURE_PAGE) {
				// Same steps as clickedBack: the pad image is copied into the bean before leaving
				// the signature page.
				mView.setDrawingCacheEnabled(true);
				bean.setRb_SignatureData(mView.getSignatreImage(mView));
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isNext = true;
				getBackView();
			} else {
				getBackView();
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * ********************** UNIMAG READER *****************************
	 */

	protected uniMagReader myUniMagReader = null;
	/**
	 * Created with the activity on the main thread; reader callbacks post their Runnables here so
	 * dialogs and page changes happen on that thread.
	 */
	Handler uniMagHandler = new Handler();
	/**
	 * Text of the next reader status alert, set by the callbacks before doShowTopDlg runs.
	 */
	private String _strMsg = null;
	private boolean _isOK = false;
	private boolean _isCardData = false;
	/**
	 * True only after the user accepts the detected reader; swipe prompts, timeouts and storage
	 * failures are ignored while it is false.
	 */
	private boolean _isAllowedUniMag = false;
	protected boolean _isUniMagConnected = false;
	protected boolean _isSwipeByIDTech = false;
	/**
	 * Cleared by onReceiveMsgFailureInfo; after that doShowTopDlg shows the not-supported alert.
	 */
	protected boolean _isDeviceSupported = true;
	private String _strMSRData = null;
	/**
	 * Copy of the last raw card data, hex-encoded by doUpdateTVS.
	 */
	private byte[] _MSRData = null;
	private final String _strStatus = null;
	private uniMagSDKTools testUpdateFirmware = null;
	private final byte[] dataChallenge_exTools = null;
	private boolean enableSwipeCard = false;

	/**
	 * Creates the reader once, with this activity receiving its callbacks, starts listening, and
	 * points it at the configuration XML copied from resources, or null when the copy is not
	 * found, before loading the configuration. The tools object is then linked both ways: it gets
	 * the reader and the reader gets its proxy.
	 */
	private void InitializeReader() {
		if (myUniMagReader == null) {
			myUniMagReader = new uniMagReader(this, this);
		}
		myUniMagReader.setVerboseLoggingEnable(false);
		myUniMagReader.registerListen();

		String fileNameWithPath = getXMLFileFromRaw();
		if (!isFileExist(fileNameWithPath)) {
			fileNameWithPath = null;
		}
		myUniMagReader.setXMLFileNameWithPath(fileNameWithPath); // specify the XML configuration file path
		myUniMagReader.loadingConfigurationXMLFile(true);
		// create a instance for uniMag SDK tools
		testUpdateFirmware = new uniMagSDKTools(this, this);
		testUpdateFirmware.setUniMagReader(myUniMagReader);
		// important, the SDK Object connect to SDK Tools.
		myUniMagReader.setSDKToolProxy(testUpdateFirmware.getSDKToolProxy());

	}

	/**
	 * A null path counts as not existing.
	 */
	private boolean isFileExist(String path) {
		boolean exists = false;

		if (path != null) {
			File file = new File(path);
			if (file.exists()) exists = true;
		}

		return exists;
	}

	/**
	 * Copies the raw configuration resource into the app's private files folder, deleting any
	 * older copy first, and returns the full path. The size comes from available() and the data is
	 * read with one read() call. The path is rebuilt from the files folder's parent and name, the
	 * same folder openFileOutput writes to; any error returns null.
	 */
	private String getXMLFileFromRaw() {
		String fileNameWithPath = "idt_unimagcfg_default.xml";

		try {
			InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_default);

			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();

			deleteFile(fileNameWithPath);
			FileOutputStream fout = openFileOutput(fileNameWithPath, MODE_PRIVATE);
			fout.write(buffer);
			fout.close();

			File fileDir = getFilesDir();
			fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
			fileNameWithPath += (File.separator + "idt_unimagcfg_default.xml");
		} catch (Exception e) {
			e.printStackTrace();
			fileNameWithPath = null;
		}

		return fileNameWithPath;
	}

	///////////// serve as uniMagReaderToolsMsg Callback function ////////////////////
	public void onReceiveMsgAutoConfigProgress(int progressValue) {
		// The tools callbacks only log; no progress, command or firmware result is acted on.
		showLog("-- onReceiveMsgAutoConfigProgress --");
	}

	public void onReceiveMsgCommandResult(int commandID, byte[] respData) {
		showLog("-- onReceiveMsgCommandResult --");

	}

	public void onReceiveMsgChallengeResult(int result, byte[] keyID) {
		showLog("-- onReceiveMsgChallengeResult --");
	}

	public void onReceiveMsgUpdateFirmwareProgress(int result) {
		showLog("-- onReceiveMsgUpdateFirmwareProgress --");
	}

	public void onReceiveMsgUpdateFirmwareResult(int result) {
		showLog("-- onReceiveMsgUpdateFirmwareResult --");
	}

	//////////// serve as uniMagReaderMsg Callback function //////////////////////////

	int count = 0;

	/**
	 * Grants permission types 0, 1, 2 and 4 and refuses all others, so type 3 or any other code
	 * returns false; the message is only logged.
	 */
	public boolean getUserGrant(int permission, String message) {
		showLog("type ::" + permission + " getUserGrant ::" + message);
		boolean getUserGranted = false;
		switch (permission) {
		case 0: {
			getUserGranted = true;
		}
			break;
		case 1: {
			getUserGranted = true;
		}
			break;
		case 2: {
			getUserGranted = true;
		}
			break;
		case 4: {
			getUserGranted = true;
		}
			break;
		default: {
			getUserGranted = false;
		}
			break;
		}
		return getUserGranted;
	}

	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
		// Stores the card bytes as text and as a copy, then posts two steps to the main thread in
		// order: close any reader alert, then doUpdateTVS, which hex-encodes the data and opens
		// SWIPE_PAGE.
		showLog("-- onReceiveMsgCardData --");
		byte CARDDATA_MASK_MAGENCRYPTED = (byte) 0x04;
		byte flag = (byte) (flagOfCardData & CARDDATA_MASK_MAGENCRYPTED);

		if (flag == (byte) 0x00) {
			_strMSRData = new String(cardData);
		}

		if (flag == CARDDATA_MASK_MAGENCRYPTED) {
			_strMSRData = new String(cardData);
		}

		_MSRData = null;
		_MSRData = new byte[cardData.length];
		System.arraycopy(cardData, 0, _MSRData, 0, cardData.length);
		enableSwipeCard = true;
		_isCardData = true;
		uniMagHandler.post(doHideTopDlg);
		uniMagHandler.post(doUpdateTVS);
	}

	public void onReceiveMsgConnected() {
		// Marks the reader connected, then posts in order: close old alerts, the OK/Cancel prompt
		// (doShowTopDlg now sees _isUniMagConnected true) and the CONNECTED toast; old card data
		// is dropped.
		showLog("-- onReceiveMsgConnected --" + _isAllowedUniMag);
		_isOK = true;
		_isUniMagConnected = true;
		uniMagHandler.post(doHideTopDlg);
		uniMagHandler.post(doShowTopDlg);
		uniMagHandler.post(doUpdateToast);
		_MSRData = null;

	}

	public void onReceiveMsgDisconnected() {
		// Clears every connection and permission flag, so a reconnect asks the user again, posts
		// the DISCONNECTED toast, and leaves SWIPE_PAGE through getBackView.
		showLog("-- onReceiveMsgDisconnected --");
		_isSwipeByIDTech = false;
		_isOK = false;
		_isUniMagConnected = false;
		_isAllowedUniMag = false;
		uniMagHandler.post(doHideTopDlg);
		uniMagHandler.post(doUpdateToast);
		showLog("getCurrentPage ::" + getCurrentPage());
		if (getCurrentPage() == SWIPE_PAGE) {
			getBackView();
		}
	}

	/**
	 * Same work as doUpdateTVS, but does nothing when _MSRData is null.
	 */
	private final Runnable doUpdateStatus = new Runnable() {
		public void run() {
			try {
				showLog("-- doUpdateStatus --" + _MSRData);
				if (_MSRData != null) {
					StringBuffer hexString = new StringBuffer();
					for (int i = 0; i < _MSRData.length; i++) {
						String fix = Integer.toHexString(_MSRData[i] & 0xff);
						if (fix.length() == 1) {
							fix = "0" + fix;
						}
						hexString.append(fix);
						if ((i + 1) % 4 == 0 && i != _MSRData.length - 1) {
							hexString.append(' ');
						}
					}
					showLog("Hex card Data ::" + hexString.toString());
					bean.setRb_encryptedTrackData(hexString.toString());
					_isSwipeByIDTech = true;
					if (MODE == DEMO_MODE) {
						String readMessage = "%B4111111111111111^Alex Sample.^10010110006780000?4111111111111111=101101000678?";
						trackData = new TrackData(readMessage.trim());
						_isSwipeByIDTech = false;
					}
					setCurrentPage(SWIPE_PAGE);
					setViewToDisplayablePage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Hex-encodes the raw card bytes, two lowercase digits per byte with a space after every
	 * fourth byte except the last: bytes 01, AB, 00, 10, 02 give "01ab0010 02". The text goes into
	 * the bean as encrypted track data; in demo mode a fixed track string is parsed into trackData
	 * and _isSwipeByIDTech is cleared. Either way SWIPE_PAGE is drawn.
	 */
	private final Runnable doUpdateTVS = new Runnable() {
		public void run() {
			try {
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < _MSRData.length; i++) {
					String fix = Integer.toHexString(_MSRData[i] & 0xff);
					if (fix.length() == 1) {
						fix = "0" + fix;
					}
					hexString.append(fix);
					if ((i + 1) % 4 == 0 && i != _MSRData.length - 1) {
						hexString.append(' ');
					}
				}
				showLog("Hex card Data ::" + hexString.toString());
				bean.setRb_encryptedTrackData(hexString.toString());
				_isSwipeByIDTech = true;
				if (MODE == DEMO_MODE) {
					String readMessage = "%B4111111111111111^Alex Sample.^10010110006780000?4111111111111111=101101000678?";
					trackData = new TrackData(readMessage.trim());
					_isSwipeByIDTech = false;
				}
				setCurrentPage(SWIPE_PAGE);
				setViewToDisplayablePage();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Shows CONNECTED or DISCONNECTED according to _isOK as it is when the Runnable runs, not when
	 * it was posted.
	 */
	private final Runnable doUpdateToast = new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				if (_isOK) {
					String msg = "<<CONNECTED>>";
					int duration = Toast.LENGTH_SHORT;
					Toast.makeText(context, msg, duration).show();
				} else {
					String msg = "<<DISCONNECTED>>";
					int duration = Toast.LENGTH_SHORT;
					Toast.makeText(context, msg, duration).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Without a connection it shows _strMsg, or the not-supported alert after a failure; with a
	 * connection on a supported device it asks whether to use the reader, and that answer sets
	 * _isAllowedUniMag.
	 */
	private final Runnable doShowTopDlg = new Runnable() {
		public void run() {
			if (!_isUniMagConnected) {
				if (_isDeviceSupported) {
					showAlert(MainActivity.this, "", _strMsg);
				} else {
					showDeviceNotSupportedAlert(MainActivity.this, "", R.string.device_not_supported, "Ok");
				}
			} else if (_isDeviceSupported) {
				_strMsg = "Credit card reader?";
				showUniMagAlert(MainActivity.this, "Device Detected", _strMsg, "Ok", "Cancel");
			}
		}
	};

	/**
	 * After a reader timeout: shows the alert, returns to the page before the current one and
	 * disables swiping.
	 */
	private final Runnable doShowTimeoutMsg = new Runnable() {
		public void run() {
			_isCardData = false;
			showAlert(MainActivity.this, "Alert!", R.string.uniMag_timeout, "OK");
			setCurrentPage(getPreviousPage());
			setViewToDisplayablePage();
			enableSwipeCard = false;
		}
	};

	/**
	 * Dismisses whichever reader alerts have been shown; the references are kept, so later runs
	 * dismiss the same dialogs again.
	 */
	public Runnable doHideTopDlg = new Runnable() {
		public void run() {
			if (uniMagAlert != null) {
				uniMagAlert.dismiss();
			}

			if (deviceNotSupportAlert != null) {
				deviceNotSupportAlert.dismiss();
			}
		}
	};

	/**
	 * Replaces the page with the progress animation and the swipe prompt, which also sets
	 * CONNECTED so back is ignored until a page is drawn.
	 */
	private final Runnable doShowSwipeTopDlg = new Runnable() {
		public void run() {
			String message = getResources().getText(R.string.swipe_msg3).toString();
			startProgress(message);
		}
	};

	private final Runnable doShowYESNOTopDlg = new Runnable() {
		public void run() {
			showYesNoDialog();
		}
	};

	public Runnable doSendEmail = new Runnable() {
		public void run() {
			sendEmailUsingClient();
		}
	};

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private String getTimeInfo(long timeBase) {
		int time = (int) (getCurrentTime() - timeBase) / 1000;
		int hour = time / 3600;
		int min = time / 60;
		int sec = time % 60;

		return
		new StringBuilder()
		.append(hour)
		.append(":")
		.append(min)
		.append(":")
		.append(sec)
		.toString();
	}

	private void showAboutInfo() {
		showLog("-- showAboutInfo --");
		myUniMagReader.getInfoManufacture();
		myUniMagReader.getInfoModel();
		myUniMagReader.getSDKVersionInfo();
		String androidVersion = Build.VERSION.RELEASE;
	}

	/**
	 * Marks the device unsupported, drops card data and stops auto-configuration; the next
	 * doShowTopDlg shows the not-supported alert.
	 */
	public void onReceiveMsgFailureInfo(int errorCode, String message) {
		showLog("-- onReceiveMsgFailureInfo --");
		_isDeviceSupported = false;
		_MSRData = null;
		myUniMagReader.stopAutoConfig();
	}

	/**
	 * Acts only once the user has accepted the reader: the message is kept and the timeout alert
	 * is shown, which returns to the previous page.
	 */
	public void onReceiveMsgSDCardDFailed(String message) {
		showLog("-- onReceiveMsgSDCardDFailed --");
		if (_isAllowedUniMag) {
			_strMsg = message;
			uniMagHandler.post(doHideTopDlg);
			uniMagHandler.post(doShowTimeoutMsg);
		}
	}

	/**
	 * Always closes the reader alerts; only an accepted reader also shows the timeout alert and
	 * returns to the previous page.
	 */
	public void onReceiveMsgTimeout(String message) {
		showLog("-- onReceiveMsgTimeout --");
		enableSwipeCard = true;
		uniMagHandler.post(doHideTopDlg);
		if (_isAllowedUniMag) {
			_isCardData = true;
			uniMagHandler.post(doShowTimeoutMsg);
		}
	}

	/**
	 * Both branches post doShowTopDlg; only a supported device gets the powering-up text, while an
	 * unsupported one gets the not-supported alert as long as the reader is not connected.
	 */
	public void onReceiveMsgToConnect() {
		showLog("-- onReceiveMsgToConnect --");
		uniMagHandler.post(doHideTopDlg);
		if (_isDeviceSupported) {
			_strMsg = "Powering up uniMag...";
			uniMagHandler.post(doShowTopDlg);
		} else
			uniMagHandler.post(doShowTopDlg);
	}

	/**
	 * With the reader accepted, the reader alerts close and the swipe progress screen is shown.
	 */
	public void onReceiveMsgToSwipeCard() {
		showLog("-- onReceiveMsgToSwipeCard --");
		if (_isAllowedUniMag) {
			uniMagHandler.post(doHideTopDlg);
			_strMsg = "Please swipe card.";
			uniMagHandler.post(doShowSwipeTopDlg);
		}
	}

	private void showYesNoDialog() {
		hideSwipeTopDialog();
	}

	private void hideSwipeTopDialog() {
	}

	/**
	 * One-button alert titled UniMag; this overload takes a String and does not go through
	 * onCreateDialog as showDialog(int) does.
	 */
	private void showDialog(String strTitle) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("UniMag");
			builder.setMessage(strTitle);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();

				}
			});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Runnable doShowTopDailog = new Runnable() {
		public void run() {

		}
	};

	/**
	 * Android calls this for every key, touch or trackball event sent to the activity, so any
	 * input restarts the idle timer through touch().
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
		touch();

	}

	public void touch() {
		if (waiter != null) {
			waiter.touch();
		}
	}

	/**
	 * Prints the message and appends it to a log file when debugging is enabled.
	 * 
	 * @param message
	 */

	public static void showLog(String message) {
		// With DEBUGING_MODE set, each message goes to standard output and is appended as one line
		// to log.file under the relative path sdcard, created on first use; the file is opened and
		// closed for every message, and write errors are printed and ignored.
		if (DEBUGING_MODE) {
			System.out.println(message);
			File logFile = new File("sdcard/log.file");
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(message);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A dialog that does not react to the back, home and search keys: returning false before the
	 * superclass call keeps Dialog's default handling, such as closing on back, from running.
	 */
	private class UniMagTopDialogYESNO extends Dialog {
		public UniMagTopDialogYESNO(Context context) {
			super(context);
		}

		/**
		 * Ignores the back, home and search keys
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (KeyEvent.KEYCODE_HOME == keyCode)
					|| (KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			return super.onKeyDown(keyCode, event);
		}

		public boolean onKeyMultiple(int keyCode, int repeatCount,
				KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (KeyEvent.KEYCODE_HOME == keyCode)
					|| (KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			return super.onKeyMultiple(keyCode, repeatCount, event);
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (KeyEvent.KEYCODE_HOME == keyCode)
					|| (KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			return super.onKeyUp(keyCode, event);
		}
	}

	public void sendEmailUsingClient() {
		// Builds a send intent to the bean's email address with the receipt as HTML: backticks
		// become apostrophes and each literal backslash-n becomes <BR>, so the text Total`s\n5
		// becomes Total's<BR>5. The stored signature for the transaction is first written to
		// sign.jpg and attached, with type image/jpeg, when the pad is not empty and the page is
		// not a void or refund summary. Nothing happens unless VERSION_NO is "1.1".
		try {
			if (MainActivity.VERSION_NO.equals("1.1")) {
				saveTransIDSignatureToFile();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				showLog("Signature send to email id ::" + bean.getRb_email());
				String[] aEmailList = { bean.getRb_email() };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Transaction Receipt");
				emailIntent.setType("text/html");

				// Set Email Copy to be attached in email.
				String strEmailFormat = MainActivity.emailCopy.replace('`', '\'').replace("\\n", "<BR>");
				showLog("Emailcopy ----->" + strEmailFormat);

				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<html><body>" + strEmailFormat + "</body></html>"));

				boolean isImageEmpty = false;
				if (mView != null)
					isImageEmpty = mView.isEmpty();
				showLog("isImageEmpty ----->" + isImageEmpty);
				if (!isImageEmpty && (getCurrentPage() != VOID_TRANSACTION_PAGE && getCurrentPage() != REFUND_TRANSACTION_PAGE)) {
					emailIntent.setType("image/jpeg");
					Environment.getDataDirectory();
					File pngDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvilia.image/flotsam");
					File pngFile = new File(pngDir, "sign.jpg");

					showLog("Reading pngFile length  --------->" + pngFile.length());
					Uri pngUri = Uri.fromFile(pngFile);
					showLog("pngUri path --------->" + pngUri.getPath());

					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pngUri);

				}
				startActivity(emailIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showLog("Error in sendEmailUsingClient ::" + e.toString());
		}
	}

	public void deleteSignatureFile() {
		// Removes sign.jpg; when there is no file the delete just returns false, which is logged.
		try {
			File pngDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvilia.image/flotsam");
			File pngFile = new File(pngDir, "sign.jpg");
			boolean isDeleted = pngFile.delete();
			showLog("isDeleted ::" + isDeleted);
		} catch (Exception e) {
			showLog("Error in deleteSignatureFile ::" + e.toString());
		}
	}

	public void saveSignature() {
		// Stores the pad image in the image database under the bean's transaction id, only when
		// VERSION_NO is "1.1" and a pad with an image exists; SIGNATURE_VIEW and
		// saveTransIDSignatureToFile later look it up by that id.
		try {
			if (MainActivity.VERSION_NO.equals("1.1")) {
				showLog("---------------- Inside save Signature ----------------");
				mDbImageAdapter.open();
				byte[] image = null;
				if (mView != null) {
					image = mView.getSignatreImage(mView);
				}
				if (image != null) {
					mDbImageAdapter.insert(MainActivity.bean.getRb_renviLiaTransID(), image);
				}
				mDbImageAdapter.close();
			}
		} catch (Exception e) {
			showLog("Error in saveSignature ::" + e.toString());
		}
	}

	public void saveTransIDSignatureToFile() {
		// Finds the stored image for the bean's transaction id, walking rows from last to first so
		// the earliest match wins, and writes it to sign.jpg. The file is opened for writing even
		// when no row matches, and opening truncates it, so sign.jpg is then left empty.
		try {
			mDbImageAdapter.open();
			Cursor c = mDbImageAdapter.fetchAllRecords();
			int noOfSignatureRec = c.getCount();
			byte image[] = null;
			showLog("noOfSignatureRec ::" + noOfSignatureRec);
			if (noOfSignatureRec > 0) {
				if (c.moveToLast()) {
					do {
						String currentTransId = c.getString(c.getColumnIndex("_transid"));
						String _Id = c.getString(c.getColumnIndex("_id"));
						showLog("_Id ::" + _Id);
						showLog("currentTransId ::" + currentTransId + " match with transid ::" + bean.getRb_renviLiaTransID());
						if (currentTransId.trim().equalsIgnoreCase(bean.getRb_renviLiaTransID().trim())) {
							image = c.getBlob(c.getColumnIndexOrThrow("image_data"));
						}
					} while (c.moveToPrevious());
				}
			}
			c.close();
			mDbImageAdapter.close();
			showLog("TransID image **********" + image);
			FileOutputStream mFileOutStream = new FileOutputStream("sdcard/Android/data/com.renvilia.image/flotsam/sign.jpg");
			if (image != null)
				mFileOutStream.write(image);
			mFileOutStream.flush();
			mFileOutStream.close();
			showLog("********** Image Save to File **********");
		} catch (Exception e) {
			showLog("Error in saveTransIDSignatureToFile ::" + e.toString());
		}
	}

}
