package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.renvilia.mpa.database.DbAdapter;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {

	/**
	 * VISA pays the sales and partials the helpers make; MASTER pays the second payment in the
	 * partial and signature tests.
	 */
	private static final String VISA = "4111111111111111";
	private static final String MASTER = "5555555555554444";

	@Test
	public void voidOfTodaysSale() throws Exception {
		AppRun app = new AppRun();
		try {
			String id = sale(app);
			app.click(R.id.void_icon);
			// Row 0 is the sale just made, the only record logged so far.
			tapRow(app, 0);
			app.waitPage(SEARCH_VOID_TRANSACTION_PAGE);
			assertEquals("Void Details", app.text(R.id.summery_title));
			assertEquals(id, app.text(R.id.summery_transidtxt));
			app.click(R.id.summerybtnProceed);
			assertEquals(VOID_ENTER_EMAIL, MainActivity.getCurrentPage());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			// waitShown also waits for the summary title view, so the text reads below do not hit
			// a missing view.
			waitShown(app, 38);
			assertEquals("Void Successful!", app.text(R.id.summery_title));
			// The stub's own record proves the void reached the gateway, not only the screen.
			assertEquals("VOIDED", app.gateway.transactions.get(id).state);
		} finally {
			app.finish();
		}
	}

	@Test
	public void refundUpToTheSaleAmount() throws Exception {
		AppRun app = new AppRun();
		try {
			String id = sale(app);
			refundForm(app, 0);
			// The form starts at the full sale amount.
			assertEquals("21.50", app.text(R.id.txtAmount));
			// One cent over the 21.50 sale must raise the amount alert and keep the form on
			// screen.
			app.type(R.id.txtAmount, "21.51");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.returnAmountErrMsg), app.alertText());
			assertEquals(REFUND_ENTER_EMAIL, MainActivity.getCurrentPage());
			app.type(R.id.txtAmount, "10.00");
			app.click(R.id.btnProceed);
			waitShown(app, 44);
			assertEquals("Return Successful!", app.text(R.id.summery_title));
			// The refund's id comes from its summary; the stub links it to the sale through
			// original.
			GatewayStub.Txn r = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(id, r.original);
			// The stub keeps cents, so 10.00 arrives as 1000.
			assertEquals(1000, r.amount);
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			// The report lists both the sale and the refund.
			assertEquals(2, rows(app));
			app.back();
			app.click(R.id.return_icon);
			// The Return list shows one row of the two records.
			assertEquals(1, rows(app));
		} finally {
			app.finish();
		}
	}

	@Test
	public void reportResendsReceipt() throws Exception {
		AppRun app = new AppRun();
		try {
			String id = sale(app);
			app.click(R.id.report_icon);
			tapRow(app, 0);
			app.waitPage(SEARCH_TRANSACTION_PAGE);
			assertEquals("Recorded Transaction Details", app.text(R.id.summery_title));
			app.click(R.id.summerybtnGenerateReceipt);
			assertEquals(REPORT_ENTER_EMAIL, MainActivity.getCurrentPage());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			waitShown(app, 32);
			assertEquals(id, app.text(R.id.summery_transidtxt));
			// Each stub receipt entry holds the address first and the transaction id second.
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
			String partial = partial(app, R.id.btnPayBalance);
			assertEquals(PARTIAL_TRANSACTION_SUMMARY_PAGE, MainActivity.getCurrentPage());
			app.click(R.id.summerybtnContinue);
			// The stub approved part of the 600.00, leaving 100 to pay, which arrives below as
			// 10000 cents.
			assertEquals("Pay balance of 100", app.text(R.id.txtMessage));
			app.payManually(MASTER, null);
			app.waitPage(TRANSACTION_SUMMARY_PAGE);
			GatewayStub.Txn balance = app.gateway.transactions.get(app.text(R.id.summery_transidtxt));
			assertEquals(10000, balance.amount);
			// Both payments carry one task id, which is what groups them in the report.
			assertEquals(app.gateway.transactions.get(partial).task, balance.task);
			app.click(R.id.summerybtnDone);
			app.click(R.id.report_icon);
			// The report shows one row per task, so the partial and its balance share it.
			assertEquals(1, rows(app));
			tapRow(app, 0);
			// Tapping a grouped row opens a list of that task's records, here two.
			assertEquals(SEARCH_DUPLICATE_TASKID, MainActivity.getCurrentPage());
			assertEquals(2, rows(app));
			// Searching by the partial's id makes it row 0.
			app.type(R.id.txtSearch, partial);
			tapRow(app, 0);
			app.waitPage(SEARCH_TRANSACTION_PAGE);
			assertEquals(partial, app.text(R.id.summery_transidtxt));
		} finally {
			app.finish();
		}
	}

	@Test
	public void viewSignatureOfSignedAndUnsignedSale() throws Exception {
		AppRun app = new AppRun();
		try {
			partial(app, R.id.btnPayByOther);
			// This second sale ends on its summary, and Done returns to the menu.
			app.manualSale(MASTER, "21.50");
			app.click(R.id.summerybtnDone);
			// A started sale clears the pad.
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.back();
			app.back();
			app.click(R.id.report_icon);
			// Row 0 has a stored signature image; row 1 has none, so its page shows the text and
			// hides the image.
			tapRow(app, 0);
			app.waitPage(SEARCH_TRANSACTION_PAGE);
			app.click(R.id.btnViewSignature);
			assertEquals(SIGNATURE_VIEW, MainActivity.getCurrentPage());
			assertNotNull(((ImageView) app.view(R.id.signatureview)).getDrawable());
			assertEquals(View.GONE, app.view(R.id.signatureText).getVisibility());
			app.back();
			app.back();
			tapRow(app, 1);
			app.waitPage(SEARCH_TRANSACTION_PAGE);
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
		// Holds the restarted stub so that finally can stop it as well.
		GatewayStub back = null;
		try {
			String id = sale(app);
			refundForm(app, 0);
			// An amount of 0 is refused even with a valid address.
			app.type(R.id.txtAmount, "0");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.saleamount_amoutErrMsg), app.alertText());
			app.type(R.id.txtAmount, "10.00");
			app.type(R.id.email, "buyer@");
			app.click(R.id.btnProceed);
			assertEquals(app.activity.getString(R.string.saleamount_emailErrMsg), app.alertText());
			// Neither refused form posted anything; the stub still holds only the sale.
			assertEquals(1, app.gateway.transactions.size());
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			waitShown(app, 44);
			app.click(R.id.summerybtnDone);
			// The form offers the full original again; the gateway refuses more than the rest.
			refundForm(app, 0);
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			app.waitPage(SEARCH_REFUND_PAGE);
			// 21.50 minus the 10.00 already refunded leaves 11.50, and the stub's refusal names
			// that limit.
			assertEquals("Refund must be more than 0 and at most 11.50", app.alertText());
			app.back();
			app.click(R.id.void_icon);
			// Row 1 is the sale; row 0 is the refund made after it.
			tapRow(app, 1);
			app.waitPage(SEARCH_VOID_TRANSACTION_PAGE);
			app.click(R.id.summerybtnProceed);
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnProceed);
			app.waitPage(SEARCH_VOID_PAGE);
			assertEquals("Transaction " + id + " cannot be voided: refunded", app.alertText());
			// The refused void leaves the sale approved in the stub.
			assertEquals("APPROVED", app.gateway.transactions.get(id).state);
			// With no reply, the void of the refund shows the connection's error and is reversed once the gateway is back.
			app.back();
			app.click(R.id.void_icon);
			tapRow(app, 0);
			app.waitPage(SEARCH_VOID_TRANSACTION_PAGE);
			app.click(R.id.summerybtnProceed);
			app.type(R.id.email, "buyer@example.com");
			// The port is read before stop, so the stub can be restarted where the app still
			// sends.
			int port = new URL(app.gateway.url()).getPort();
			app.gateway.stop();
			// Kept so waitFor can tell when the request's own alert replaces the earlier one.
			AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
			app.click(R.id.btnProceed);
			app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != declined);
			assertEquals("We were  unable to process your request.", app.alertText());
			List<String> ids = app.records(MainActivity.mDbExternalIDInfo);
			// The last stored external record belongs to this void; the part before the first '#'
			// is the reference the reversal must carry.
			String ext = ids.get(ids.size() - 1).split("#")[0];
			back = GatewayStub.start(port);
			final GatewayStub gateway = back;
			app.waitFor(() -> gateway.reversals.contains(ext));
		} finally {
			app.finish();
			if (back != null) {
				back.stop();
			}
		}
	}

	@Test
	public void voidListKeepsOnlyTodaysRecords() throws Exception {
		AppRun app = new AppRun();
		try {
			sale(app);
			// The logged sale (row 1) as if made two days ago
			DbAdapter log = MainActivity.mDbTransIDsInfo;
			String rec = app.records(log).get(0);
			// Two days in milliseconds is 172800000; the trailing 1000L makes the product a long.
			long before = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
			log.open();
			// Records are '#'-separated with the time last, so everything up to the last '#' is
			// kept and only the time is replaced; row 1 is the sale, the only record.
			log.updateRecord(1, new String[] { rec.substring(0, rec.lastIndexOf('#') + 1) + before });
			log.close();
			app.click(R.id.void_icon);
			// The void list drops the back-dated sale, but the report below still shows it.
			assertEquals(0, rows(app));
			app.back();
			app.click(R.id.report_icon);
			assertEquals(1, rows(app));
		} finally {
			app.finish();
		}
	}

	/** A refund stored between two records of one task stays listed; the task shows its first record. */
	@Test
	public void refundBetweenRecordsOfATaskStaysListed() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			DbAdapter log = MainActivity.mDbTransIDsInfo;
			log.open();
			// Two records of task T1 with a refund of task T2 stored between them, each stamped
			// with the current time.
			for (String rec : new String[] { "101#T1##50.00#d#SALE#", "102#T2##5.00#d#REFUND#", "103#T1##10.00#d#SALE#" }) {
				log.createRecord(new String[] { rec + System.currentTimeMillis() });
			}
			log.close();
			for (int icon : new int[] { R.id.report_icon, R.id.void_icon }) {
				app.click(icon);
				ListView list = (ListView) app.view(R.id.searchList);
				List<String> ids = new ArrayList<String>();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					ids.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("ID").toString());
				}
				// Both lists show the refund and then T1 by its first record, 101; 103 is folded
				// into T1.
				assertEquals(Arrays.asList("102", "101"), ids);
				app.back();
			}
		} finally {
			app.finish();
		}
	}

	/** From the main menu: Return, the row at the position, Next: the refund form (page 43). */
	private static void refundForm(AppRun app, int position) throws InterruptedException {
		app.click(R.id.return_icon);
		tapRow(app, position);
		// Waits because the row tap loads the transaction's details before this page appears.
		app.waitPage(SEARCH_REFUND_TRANSACTION_PAGE);
		app.click(R.id.summerybtnProceed);
	}

	/** Waits for the summary page and its view, shown once the receipt request is answered. */
	private static void waitShown(AppRun app, int page) throws InterruptedException {
		app.waitPage(page);
		app.waitFor(() -> app.view(R.id.summery_title) != null);
	}

	/** Signs in and makes a 21.50 manual sale; back on the main menu, returns its id. */
	private static String sale(AppRun app) throws InterruptedException {
		app.signInToMenu();
		app.manualSale(VISA, "21.50");
		// The id is read before Done leaves the summary page.
		String id = app.text(R.id.summery_transidtxt);
		app.click(R.id.summerybtnDone);
		return id;
	}

	/** Signs in, pays 600.00 by hand (partly approved, page 67), presses the button; returns the partial's id. */
	private static String partial(AppRun app, int button) throws InterruptedException {
		app.signInToMenu();
		app.click(R.id.sale_icon);
		app.payManually(VISA, "600.00");
		app.waitPage(TRANSACTION_PARTIALLY_AUTHORIZED);
		// The id is read from the bean before the dialog button moves the app on.
		String id = MainActivity.bean.getRb_renviLiaTransID();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		// Gives the app time to act on the button before the caller checks the page.
		app.idle(100);
		return id;
	}

	/** Rows of the transaction list on the page shown. */
	private static int rows(AppRun app) {
		return ((ListView) app.view(R.id.searchList)).getAdapter().getCount();
	}

	/** Taps the row at the position of the transaction list, as laid out. */
	private static void tapRow(AppRun app, int position) {
		ListView list = (ListView) app.view(R.id.searchList);
		// Lays out the list's children; without this, getChildAt would return null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		app.idle(10);
	}
}
