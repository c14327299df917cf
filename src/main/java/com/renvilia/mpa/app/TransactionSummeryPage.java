/*
 * Builds the transaction summary screen from views already present in the activity's current
 * layout. loadPage finds the views, wires the Done, Print, Continue and View Signature buttons,
 * and hides elements based on mode and page. It then calls fillData, which reads the shared static
 * bean, or the static search fields when reprinting or reporting, and writes the formatted values
 * into the views. showPrintOption lets the user pick a receipt copy and then prints over
 * Bluetooth, connects first, or asks for Bluetooth to be enabled. Navigation sets the static
 * current page and then calls setViewToDisplayablePage.
 */
package com.renvilia.mpa.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TransactionSummeryPage implements Constants {

	TextView lblTitle, txtTransId, txtTransDate, txtCardNo, txtCardType,
			txtAmount, txtAuthCode;
	Button btnDone, btnPrint, btnContinue;
	private MainActivity mainactivity;

	public TransactionSummeryPage(MainActivity mainactivity) {
		this.mainactivity = mainactivity;
		// loadPage runs immediately, so the activity must already show the summary layout; if it
		// does not, findViewById returns null, the catch logs the error, and later fields stay
		// null.
		loadPage();

	}

	public void loadPage() {

		try {

			// Outside demo mode the demo label is hidden. In demo mode the demo row gets a bottom
			// margin of screen height minus 20, so an 800-pixel screen leaves a 20-pixel strip at
			// the top.
			if (MainActivity.MODE != MainActivity.DEMO_MODE) {
				TextView lbldemo = (TextView) mainactivity
						.findViewById(R.id.demomode);
				lbldemo.setVisibility(View.INVISIBLE);
			} else {
				TableRow demoRow = (TableRow) mainactivity
						.findViewById(R.id.demoRow);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				mainactivity.getScreeHeight();

				param.setMargins(0, 0, 0, (mainactivity.getScreeHeight() - 20));
				demoRow.setLayoutParams(param);
				demoRow.setGravity(Gravity.CENTER);
			}

			lblTitle = (TextView) mainactivity.findViewById(R.id.summery_title);

			txtTransId = (TextView) mainactivity
					.findViewById(R.id.summery_transidtxt);
			txtTransDate = (TextView) mainactivity
					.findViewById(R.id.summery_transdatetxt);
			txtCardNo = (TextView) mainactivity
					.findViewById(R.id.summery_ccnumbertxt);
			txtCardType = (TextView) mainactivity
					.findViewById(R.id.summery_cardtypetxt);
			txtAmount = (TextView) mainactivity
					.findViewById(R.id.summery_amounttxt);
			txtAuthCode = (TextView) mainactivity
					.findViewById(R.id.summery_authcodetxt);

			btnDone = (Button) mainactivity.findViewById(R.id.summerybtnDone);
			btnDone.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Printing is re-enabled for the next summary before going back to the menu.
					// Sensitive data is deleted only after the view has switched.
					MainActivity.isPrintEnable = true;
					MainActivity.setCurrentPage(MENU_PAGE);
					mainactivity.setViewToDisplayablePage();

					mainactivity.deleteSensitiveData();
				}
			});

			btnPrint = (Button) mainactivity.findViewById(R.id.summerybtnPrint);
			btnPrint.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					mainactivity.getLastURLInfo();

					// The copy chooser opens only when a non-empty Bluetooth address is stored;
					// otherwise the user gets an alert. getLastURLInfo is called before this
					// check.
					if ((mainactivity.getBTAddress() != null)
							&& (!mainactivity.getBTAddress().equals(""))) {
						showPrintOption();
					} else {
						MainActivity.showAlert(mainactivity, "Alert!",
								R.string.testprint_msg, "OK");
					}

				}
			});

			// Continue is wired only on the partial-transaction summary, so btnContinue stays null
			// on other pages.
			if (MainActivity.getCurrentPage() == PARTIAL_TRANSACTION_SUMMARY_PAGE) {

				btnContinue = (Button) mainactivity
						.findViewById(R.id.summerybtnContinue);
				btnContinue.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						MainActivity.setCurrentPage(SALE_OPTION);
						mainactivity.setViewToDisplayablePage();
					}
				});

			}

			Button viewSignature = (Button) mainactivity
					.findViewById(R.id.btnViewSignature);
			viewSignature.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					MainActivity.setCurrentPage(SIGNATURE_VIEW);
					mainactivity.setViewToDisplayablePage();
				}
			});

			// The signature button is hidden for version 1.0, and also for void and refund
			// summaries.
			if (MainActivity.VERSION_NO.equals("1.0")) {
				viewSignature.setVisibility(View.INVISIBLE);
			}

			if (MainActivity.getCurrentPage() == VOID_TRANSACTION_PAGE
					|| MainActivity.getCurrentPage() == REFUND_TRANSACTION_PAGE) {
				viewSignature.setVisibility(View.INVISIBLE);
			}

			fillData();

			// Print stays hidden while isPrintEnable is false; only the Done handler sets it back
			// to true.
			if (MainActivity.isPrintEnable != true) {
				btnPrint.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity
					.showLog("Erro in Load TransactionSummeryPage ::"
							+ e.getMessage());
		}
	}

	public void fillData() {

		try {

			// Defaults come from the bean; the amount starts as the actual transacted amount and
			// is replaced below depending on the page.
			String strCCNo = MainActivity.bean.getRb_CCNumber();
			String strCCType = MainActivity.bean.getRb_cardType();
			String strTransID = MainActivity.bean.getRb_renviLiaTransID();
			String strTip = MainActivity.bean.getRb_Tips();
			String strTimeStm = MainActivity.bean.getRb_Timestamp();
			String strAuth = MainActivity.bean.getRb_authCode();
			String amount = MainActivity.getAmount(MainActivity.bean
					.getRb_actualTransactedAmount());

			// For reprint and report pages every field except the amount comes from the static
			// search values. The amount comes from the bean's getRb_amount, and the title depends
			// on whether the selected type is SALE.
			if (MainActivity.getCurrentPage() == REPRINT_TRANSACTION_PAGE
					|| MainActivity.getCurrentPage() == REPORT_TRANSACTION_PAGE) {
				MainActivity.bean.getRb_hostRefNumber();
				strCCNo = MainActivity.searchCardNo;
				strCCType = MainActivity.searchCardType;
				strTransID = MainActivity.searchTransID;
				strTip = MainActivity.searchTip;
				strTimeStm = MainActivity.searchTransDate;
				strAuth = MainActivity.searchAuthCode;
				String searchAmount = MainActivity.searchAmount;

				if (MainActivity.NEW_CURR_SELECTED_TRANSACTION_TYPE
						.equals("SALE")) {

					amount = MainActivity.getAmount(MainActivity.bean
							.getRb_amount());
					if (MainActivity.MODE == MainActivity.DEMO_MODE) {
						amount = MainActivity.getAmount(MainActivity.bean
								.getRb_amount());
					}

					lblTitle.setText("Recorded Transaction Details");

				} else {
					amount = MainActivity.getAmount(MainActivity.bean
							.getRb_amount());
					lblTitle.setText("Return Details");

				}

			}

			else if (MainActivity.getCurrentPage() == VOID_TRANSACTION_PAGE) {
				// A void shows the bean's transaction amount instead of the actual transacted
				// amount.
				amount = MainActivity.getAmount(MainActivity.bean
						.getRb_transactionAmount());
				lblTitle.setText("Void Successful!");
			}

			else if (MainActivity.getCurrentPage() == REFUND_TRANSACTION_PAGE) {
				// A refund keeps the actual transacted amount read above.
				lblTitle.setText("Return Successful!");
			}

			else if (MainActivity.getCurrentPage() == PARTIAL_TRANSACTION_SUMMARY_PAGE) {
				// A partial transaction shows the bean's getRb_amount value.
				amount = MainActivity.getAmount(MainActivity.bean.getRb_amount());
			}

			txtTransId.setText(strTransID);

			// Drop the seconds if present, then zero-pad hours and minutes
			String strFullDate = strTimeStm;
			String strDate;
			// Trace for "d 9:5:33": the text after the first colon still has a colon, so it
			// becomes "d 9:5", giving date "d" and time "9:5"; the one-digit minute gives "9:05"
			// and the one-digit hour gives "09:05". A timestamp without a space makes substring
			// throw, so the catch skips every field after the transaction id.
			String afterFirstColon = strFullDate.substring(strFullDate
					.indexOf(":") + 1, strFullDate.length());
			if (afterFirstColon.indexOf(":") > -1) {
				strFullDate = strFullDate.substring(0, strFullDate
						.lastIndexOf(':'));
			}

			strDate = strFullDate.substring(0, strFullDate.lastIndexOf(' '));

			String strTimeStamp = strFullDate.substring(strFullDate
					.lastIndexOf(' ') + 1);
			String strMinutes = strTimeStamp.substring(strTimeStamp
					.indexOf(":") + 1, strTimeStamp.length());

			if (strMinutes.length() == 1) {
				String strTemp = strTimeStamp.substring(strTimeStamp
						.indexOf(":") + 1, strTimeStamp.length());
				strTemp = strTimeStamp.substring(0,
						strTimeStamp.indexOf(":") + 1)
						+ "0" + strTemp;
				strTimeStamp = strTemp;
			}
			if (strTimeStamp
					.substring(0, strTimeStamp.indexOf(":")).length() == 1) {
				strTimeStamp = "0" + strTimeStamp;
			}
			String strDisplayableDate = strDate + " " + strTimeStamp;

			txtTransDate.setText(strDisplayableDate);

			// CCNo
			txtCardNo.setText("XXXX XXXX XXXX "
					+ strCCNo.substring(strCCNo.length() - 4, strCCNo.length()));

			// CardType

			String cardType = "";

			// Codes map to names by matching index; a code that matches none leaves the card type
			// empty, and a null code throws.
			String[] arrValidCardType = { "V", "M", "R", "I", "X", "J" };
			String[] arrCartType = { "Visa Card", "Master Card",
					"Discover Card", "Diners Card", "Amex Card", "JCB Card" };

			for (int i = 0; i < arrValidCardType.length; i++) {
				if (arrValidCardType[i].trim().equals(strCCType.trim())) {
					cardType = arrCartType[i];
					break;
				}
			}

			txtCardType.setText(cardType);
			// The chosen amount passes through getAmount a second time before display.
			amount = MainActivity.getAmount(amount);

			// A non-zero tip is added except on refunds. For example, amount 10.00 and tip 1.50
			// total 11.5, shown as that total followed by "(10.0+1.5)", with each part passed
			// through getAmount. A tip that is not numeric throws, leaving the amount and auth
			// code unset.
			if ((MainActivity.getCurrentPage() != REFUND_TRANSACTION_PAGE)
					&& (strTip != null) && (!strTip.equalsIgnoreCase(""))
					&& ((Float.parseFloat(strTip) != 0))) {
				float actualAmt = Float.parseFloat(amount);
				float tipAmt = Float.parseFloat(MainActivity.getAmount(strTip));

				float totalAmt = actualAmt + tipAmt;

				// DecimalFormat.getInstance follows the default locale, so grouping separators or
				// a comma decimal can appear, e.g. 1234.5 becomes "1,234.5", before getAmount is
				// applied.
				NumberFormat numberFormat = DecimalFormat.getInstance();
				numberFormat.setMaximumFractionDigits(2);
				String formattedText = numberFormat.format(totalAmt);

				amount = MainActivity
						.getAmount(formattedText)
						+ " ("
						+ MainActivity.getAmount(actualAmt + "") + "+"
						+ MainActivity.getAmount(tipAmt + "") + ")";

			}

			txtAmount.setText(amount);

			txtAuthCode.setText(strAuth);

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.showLog("Error in TransactionSummeryPage fillData ::"
					+ e.toString());
		}

	}

	AlertDialog alert;

	public void showPrintOption() {
		try {

			final CharSequence[] items = { "Merchant Copy", "Customer Copy" };
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					mainactivity);
			builder.setTitle("Would you like to print?");
			// With -1 nothing starts selected. Each tap records the index, where 0 means the
			// merchant copy and any other value the customer copy. It then prints at once when
			// already connected, or starts a connection to the stored address first.
			builder.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							mainactivity.printCopySelected = item;
							if (mainactivity.btConn.isBluetoothEnabled()) {
								if (item == 0)
									mainactivity.printingCopy = MainActivity.merchantCopy;
								else
									mainactivity.printingCopy = MainActivity.customerCopy;

								if (MainActivity.isBTConnected) {
									mainactivity.sendReceiptPrintRQ();
								} else {

									BluetoothDevice device = mainactivity.btConn
											.getBTAdapter().getRemoteDevice(
													mainactivity.getBTAddress());
									mainactivity.btPrinterService
											.connect(device);

								}
							} else {

								mainactivity.getResources()
										.getText(R.string.discoverdevice_msg4)
										.toString();
								// When Bluetooth is off, the selected copy is still recorded in
								// printCopySelected, and the only action is to request enabling.
								mainactivity.btConn.enableBluetooth();
							}

						}
					});

			// The Done button has an empty handler; pressing it just closes the dialog.
			builder.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});

			// The dialog is kept in the alert field, so later code in this class can refer to the
			// one shown.
			alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
			MainActivity
					.showLog("Error in TransactionSummeryPage showPrintOption ::"
							+ e.toString());
		}
	}

}
