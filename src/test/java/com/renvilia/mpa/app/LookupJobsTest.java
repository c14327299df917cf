package com.renvilia.mpa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.renvilia.mpa.database.DbAdapter;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {

	private static final String VISA = "4111111111111111";
	private static final String MASTER = "5555555555554444";

	@Test
	public void voidOfTodaysSale() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.manualSale(VISA, "21.50");
			String id = app.text(R.id.summery_transidtxt);
			app.click(R.id.summerybtnDone);
			app.click(R.id.void_icon);
			tapRow(app, 0);
			app.waitPage(35);
			assertEquals("Void Details", app.text(R.id.summery_title));
			assertEquals(id, app.text(R.id.summery_transidtxt));
			app.click(R.id.summerybtnProceed);
			assertEquals(37, MainActivity.getCurrentPage());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			waitShown(app, 38);
			assertEquals("Void Successful!", app.text(R.id.summery_title));
			assertEquals("VOIDED", app.gateway.transactions.get(id).state);
		} finally {
			app.finish();
		}
	}

	@Test
	public void refundUpToTheSaleAmount() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.manualSale(VISA, "21.50");
			String id = app.text(R.id.summery_transidtxt);
			app.click(R.id.summerybtnDone);
			refundForm(app, 0);
			assertEquals("21.50", app.text(R.id.txtAmount));
			app.type(R.id.txtAmount, "21.51");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.returnAmountErrMsg), alertText());
			assertEquals(43, MainActivity.getCurrentPage());
			app.type(R.id.txtAmount, "10.00");
			app.click(R.id.btnProceed);
			waitShown(app, 44);
			assertEquals("Return Successful!", app.text(R.id.summery_title));
			GatewayStub.Txn r = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(id, r.original);
			assertEquals(1000, r.amount);
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			assertEquals(2, rows(app));
			back(app);
			app.click(R.id.return_icon);
			assertEquals(1, rows(app));
		} finally {
			app.finish();
		}
	}

	@Test
	public void reportResendsReceipt() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.manualSale(VISA, "21.50");
			String id = app.text(R.id.summery_transidtxt);
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			tapRow(app, 0);
			app.waitPage(29);
			assertEquals("Recorded Transaction Details", app.text(R.id.summery_title));
			app.click(R.id.summerybtnGenerateReceipt);
			assertEquals(31, MainActivity.getCurrentPage());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			waitShown(app, 32);
			assertEquals(id, app.text(R.id.summery_transidtxt));
			assertEquals(1, app.gateway.receipts.size());
			assertEquals("buyer@example.com", app.gateway.receipts.get(0)[0]);
			assertEquals(id, app.gateway.receipts.get(0)[1]);
		} finally {
			app.finish();
		}
	}

	@Test
	public void partialAndBalanceShareOneReportRow() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.click(R.id.sale_icon);
			app.payManually(VISA, "600.00");
			app.waitPage(67);
			String partial = MainActivity.bean.getRb_renviLiaTransID();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPayBalance).performClick();
			app.idle(100);
			assertEquals(68, MainActivity.getCurrentPage());
			app.click(R.id.summerybtnContinue);
			assertEquals("Pay balance of 100", app.text(R.id.txtMessage));
			app.payManually(MASTER, null);
			app.waitPage(26);
			GatewayStub.Txn balance = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(10000, balance.amount);
			assertEquals(app.gateway.transactions.get(partial).task, balance.task);
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			assertEquals(1, rows(app));
			tapRow(app, 0);
			assertEquals(69, MainActivity.getCurrentPage());
			assertEquals(2, rows(app));
			tapRow(app, 1);
			app.waitPage(29);
			assertEquals(partial, app.text(R.id.summery_transidtxt));
		} finally {
			app.finish();
		}
	}

	@Test
	public void viewSignatureOfSignedAndUnsignedSale() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.click(R.id.sale_icon);
			app.payManually(VISA, "600.00");
			app.waitPage(67);
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPayByOther).performClick();
			app.idle(100);
			app.manualSale(MASTER, "21.50");
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			tapRow(app, 0);
			app.waitPage(29);
			app.click(R.id.btnViewSignature);
			assertEquals(71, MainActivity.getCurrentPage());
			assertNotNull(((ImageView) app.view(R.id.signatureview)).getDrawable());
			assertEquals(View.GONE, app.view(R.id.signatureText).getVisibility());
			back(app);
			back(app);
			tapRow(app, 1);
			app.waitPage(29);
			app.click(R.id.btnViewSignature);
			assertEquals(View.GONE, app.view(R.id.signatureview).getVisibility());
			assertEquals(View.VISIBLE, app.view(R.id.signatureText).getVisibility());
		} finally {
			app.finish();
		}
	}

	@Test
	public void refundAndVoidAlertsAndDeclines() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.manualSale(VISA, "21.50");
			String id = app.text(R.id.summery_transidtxt);
			app.click(R.id.summerybtnDone);
			refundForm(app, 0);
			app.type(R.id.txtAmount, "0");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.saleamount_amoutErrMsg), alertText());
			app.type(R.id.txtAmount, "10.00");
			app.type(R.id.email, "buyer@");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.saleamount_emailErrMsg), alertText());
			assertEquals(1, app.gateway.transactions.size());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			waitShown(app, 44);
			app.click(R.id.summerybtnDone);
			// The form offers the full original again; the gateway refuses more than the rest.
			refundForm(app, 0);
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			app.waitPage(40);
			assertEquals("Refund must be more than 0 and at most 11.50", alertText());
			back(app);
			app.click(R.id.void_icon);
			tapRow(app, 1);
			app.waitPage(35);
			app.click(R.id.summerybtnProceed);
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			app.waitPage(34);
			assertEquals("Transaction " + id + " cannot be voided: refunded", alertText());
			assertEquals("APPROVED", app.gateway.transactions.get(id).state);
		} finally {
			app.finish();
		}
	}

	@Test
	public void voidListKeepsOnlyTodaysRecords() throws Exception {
		AppRun app = new AppRun();
		try {
			signIn(app);
			app.manualSale(VISA, "21.50");
			app.click(R.id.summerybtnDone);
			// The logged sale as if made two days ago
			DbAdapter log = MainActivity.mDbTransIDsInfo;
			log.open();
			Cursor c = log.fetchAllRecords();
			c.moveToFirst();
			String rec = c.getString(c.getColumnIndex("transid"));
			long before = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
			log.updateRecord(c.getLong(c.getColumnIndex("_id")), new String[] { rec.substring(0, rec.lastIndexOf('#') + 1) + before });
			c.close();
			log.close();
			app.click(R.id.void_icon);
			assertEquals(0, rows(app));
			back(app);
			app.click(R.id.report_icon);
			assertEquals(1, rows(app));
		} finally {
			app.finish();
		}
	}

	/** From the main menu: Return, the row at the position, Next: the refund form (page 43). */
	private static void refundForm(AppRun app, int position) throws InterruptedException {
		app.click(R.id.return_icon);
		tapRow(app, position);
		app.waitPage(41);
		app.click(R.id.summerybtnProceed);
	}

	/** Waits for the summary page and its view, shown once the receipt request is answered. */
	private static void waitShown(AppRun app, int page) throws InterruptedException {
		app.waitPage(page);
		long end = System.currentTimeMillis() + 20000;
		while (app.view(R.id.summery_title) == null && System.currentTimeMillis() < end) {
			app.idle(100);
			Thread.sleep(20);
		}
	}

	/** Signs in and answers No to configuring a printer: the main menu (page 3). */
	private static void signIn(AppRun app) throws InterruptedException {
		app.signIn();
		app.click(R.id.btnConfigDeviceNo);
	}

	/** Rows of the transaction list on the page shown. */
	private static int rows(AppRun app) {
		return ((ListView) app.view(R.id.searchList)).getAdapter().getCount();
	}

	/** Taps the row at the position of the transaction list, as laid out. */
	private static void tapRow(AppRun app, int position) {
		ListView list = (ListView) app.view(R.id.searchList);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		app.idle(10);
	}

	private static void back(AppRun app) {
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.idle(10);
	}

	/** Message of the latest alert (the app's alert_dialog layout). */
	private static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) d.findViewById(R.id.text)).getText().toString();
	}
}
