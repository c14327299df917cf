package com.renvilia.mpa.app;

import static com.renvilia.mpa.app.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.renvilia.mpa.utils.TrackData;

/** Parser's rules, through the replies the gateway stand-in gives to the app's own requests. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void approvedSaleFillsBeanReceiptsAndRecord() throws Exception {
		Locale locale = Locale.getDefault();
		// English month names (the expiry button) with a decimal comma.
		Locale.setDefault(new Locale("en", "DE"));
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.manualSale("4111111111111111", "12.34");
			RequestBean bean = MainActivity.bean;
			// Cents on the wire, dollars with '.' in the bean, whatever the locale.
			assertEquals("12.34", bean.getRb_amount());
			assertEquals("12.34", bean.getRb_transactionAmount());
			// Card_Info/Type is the card type; Transaction_Info/Type leaves the request's type.
			assertEquals("V", bean.getRb_cardType());
			assertEquals("SALE", bean.getRb_transactionType());
			// Receipt lines are kept as sent, their two-character line breaks included.
			assertTrue(MainActivity.customerCopy.endsWith("\\nCUSTOMER COPY"));
			assertTrue(MainActivity.merchantCopy.endsWith("\\nMERCHANT COPY"));
			assertTrue(MainActivity.emailCopy.contains(bean.getRb_renviLiaTransID()));
			List<String[]> records = records();
			assertEquals(1, records.size());
			String[] record = records.get(0);
			assertEquals(bean.getRb_renviLiaTransID(), record[0]);
			assertEquals(bean.getRb_TaskID(), record[1]);
			assertEquals("SALE", record[5]);
			assertTrue(Math.abs(Long.parseLong(record[6]) - System.currentTimeMillis()) < 60000);
		} finally {
			app.finish();
			Locale.setDefault(locale);
		}
	}

	@Test
	public void declineSearchAndMalformedReplyWriteNoRecord() throws Exception {
		AppRun app = new AppRun();
		try {
			app.signInToMenu();
			app.manualSale("4111111111111111", "500");
			app.click(R.id.summerybtnDone);
			// The report's search reply.
			app.click(R.id.report_icon);
			ListView list = (ListView) app.view(R.id.searchList);
			shadowOf(list).populateItems();
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			app.waitPage(SEARCH_TRANSACTION_PAGE);
			assertEquals(1, records().size());
			app.click(R.id.summerybtnProceed);
			// The card's open-to-buy is spent: the gateway declines.
			app.click(R.id.sale_icon);
			app.payManually("4111111111111111", "1");
			app.waitPage(CREDITCARD_DETAILS_FORM);
			assertEquals(1, records().size());
			// A reply cut short reads as a decline and does not throw.
			MainActivity.bean.setRb_ResponceCode("0000");
			new Parser().parse(new ByteArrayInputStream("<InfoNox_Interface><TransNox_API_Interface><CardRS><Sta".getBytes()));
			assertEquals("", MainActivity.bean.getRb_ResponceCode());
			assertEquals(1, records().size());
		} finally {
			app.finish();
		}
	}

	private static List<String[]> records() {
		List<String[]> records = new ArrayList<String[]>();
		MainActivity.mDbTransIDsInfo.open();
		Cursor c = MainActivity.mDbTransIDsInfo.fetchAllRecords();
		while (c.moveToNext()) {
			records.add(TrackData.split('#', c.getString(c.getColumnIndex("transid"))));
		}
		c.close();
		MainActivity.mDbTransIDsInfo.close();
		return records;
	}
}
