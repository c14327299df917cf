package com.renvilia.mpa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

	private static final String VISA = "4111111111111111";

	@Test
	public void manualSaleIsApprovedSignedAndMailed() throws Exception {
		AppRun app = new AppRun();
		try {
			menu(app);
			app.click(R.id.sale_icon);
			app.click(R.id.manual_icon);
			app.type(R.id.txtCardNumber, VISA);
			app.type(R.id.txtCVV2Text, "123");
			pickExpiry(app, R.id.expirybtn, 1, Calendar.MARCH);
			assertEquals(next(1) + " March", app.text(R.id.expirybtn));
			app.click(R.id.btnNext);
			app.type(R.id.txtZipcode, "12345");
			app.type(R.id.txtAmount, "21.50");
			app.type(R.id.txtTips, "2");
			app.type(R.id.email, "buyer@example.com");
			app.click(R.id.btnSignature);
			sign(app);
			app.waitPage(26);
			GatewayStub.Txn t = app.gateway.transactions.values().iterator().next();
			assertEquals(t.id, app.text(R.id.summery_transidtxt));
			assertEquals("XXXX XXXX XXXX 1111", app.text(R.id.summery_ccnumbertxt));
			assertEquals("Visa Card", app.text(R.id.summery_cardtypetxt));
			assertEquals("23.50 (21.50+2.00)", app.text(R.id.summery_amounttxt));
			assertEquals(t.auth, app.text(R.id.summery_authcodetxt));
			assertEquals("SALE", t.kind);
			assertEquals(1, app.gateway.receipts.size());
			assertEquals("buyer@example.com", app.gateway.receipts.get(0)[0]);
			assertEquals(t.id, app.gateway.receipts.get(0)[1]);
			MainActivity.mDbImageAdapter.open();
			Cursor c = MainActivity.mDbImageAdapter.fetchAllRecords();
			assertTrue(c.moveToLast());
			assertEquals(t.id, c.getString(c.getColumnIndex("_transid")));
			c.close();
			MainActivity.mDbImageAdapter.close();
		} finally {
			app.finish();
		}
	}

	/** Signs in and goes on to the main menu (page 3). */
	private static void menu(AppRun app) throws InterruptedException {
		app.signIn();
		if (MainActivity.getCurrentPage() == 2) {
			app.click(R.id.btnConfigDeviceNo);
		}
		assertEquals(3, MainActivity.getCurrentPage());
	}

	/** Year from now plus the given years. */
	private static int next(int years) {
		return Calendar.getInstance().get(Calendar.YEAR) + years;
	}

	/** Opens the month-year slider from the button, sets it years ahead at the month, and presses OK. */
	private static void pickExpiry(AppRun app, int button, int years, int month) {
		app.click(button);
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup pickers = (ViewGroup) d.findViewById(R.id.dateSliderMainLayout);
		((NumberPicker) pickers.getChildAt(0)).setValue(month);
		((NumberPicker) pickers.getChildAt(1)).setValue(next(years));
		d.findViewById(R.id.dateSliderOkButton).performClick();
		app.idle(10);
	}

	/** Draws a stroke on the signature pad and presses its Done. */
	private static void sign(AppRun app) {
		app.idle(100);
		SignatureView pad = app.activity.mView;
		float w = pad.getWidth(), h = pad.getHeight(), bar = 32 * pad.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float[][] touches = { { MotionEvent.ACTION_DOWN, w / 4, h / 4 }, { MotionEvent.ACTION_MOVE, w / 2, h / 3 },
				{ MotionEvent.ACTION_UP, w / 2, h / 3 }, { MotionEvent.ACTION_DOWN, w * 5 / 6, h - bar },
				{ MotionEvent.ACTION_UP, w * 5 / 6, h - bar } };
		for (float[] e : touches) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
		}
	}
}
