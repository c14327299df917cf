/*
 * Drives the credit-card entry form, reading its views from the MainActivity's current layout and
 * writing the result into the shared MainActivity.bean. The constructor fills the month table and
 * builds the page at once, so the form's layout must already be on screen. On Next, isValid calls
 * creditCardValidation to check the number, the Luhn digit and the expiry, and then checks the
 * CVV. Only if these pass does setBean copy the fields into the bean and switch to
 * ENTER_AMOUNT_EMAIL. The expiry lives as button text "year month-name" and is turned into the
 * bean's year-plus-two-digit-month form, which fillData turns back into button text when the user
 * returns with the previous button.
 */
package com.renvilia.mpa.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvilia.mpa.utils.CreditCard;
import com.renvilia.mpa.utils.LuhnCheck;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class CreditCardDetailPage implements Constants {
    private MainActivity mainactivity;
    /**
     * Keys are upper-case English month names and values are two-digit strings, so callers
     * upper-case the button's month with Locale.US before looking it up.
     */
    private Hashtable monthTable = new Hashtable();
    /**
     * Indexed by month number minus one: fillData turns the bean's month "07" into index 6, which
     * gives "July".
     */
    private String[] arrMonth = { "January", "February", "March", "April",
	    "May", "June", "July", "August", "September", "October",
	    "November", "December" };

    Button expiryDate, btnNext;
    EditText txtCVV, CardNo;
    ExtendedSpinner cvvOption, processType;
    ArrayAdapter<CharSequence> cvv2Adapter = null;
    ArrayAdapter<CharSequence> saleAdapter = null;

    public CreditCardDetailPage(MainActivity mainactivity) {
	this.mainactivity = mainactivity;
	monthTable.put("JANUARY", "01");
	monthTable.put("FEBRUARY", "02");
	monthTable.put("MARCH", "03");
	monthTable.put("APRIL", "04");
	monthTable.put("MAY", "05");
	monthTable.put("JUNE", "06");
	monthTable.put("JULY", "07");
	monthTable.put("AUGUST", "08");
	monthTable.put("SEPTEMBER", "09");
	monthTable.put("OCTOBER", "10");
	monthTable.put("NOVEMBER", "11");
	monthTable.put("DECEMBER", "12");
	loadPage();
    }


    @SuppressWarnings("unchecked")
	public void loadPage() {
	try {
	    // Outside demo mode the demo label is hidden; in demo mode the demo row is stretched with
	    // a bottom margin of screen height minus 20.
	    if (MainActivity.MODE != MainActivity.DEMO_MODE) {
		TextView demotext = (TextView) mainactivity.findViewById(R.id.demomode);
		demotext.setVisibility(TextView.INVISIBLE);
	    } else {
		TableRow demoRow = (TableRow) mainactivity.findViewById(R.id.demoRow);
		LayoutParams param = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainactivity.getScreeHeight();

		param.setMargins(0, 0, 0, mainactivity.getScreeHeight() - 20);
		demoRow.setLayoutParams(param);
		demoRow.setGravity(Gravity.CENTER);
	    }

	    CardNo = (EditText) mainactivity.findViewById(R.id.txtCardNumber);
	    txtCVV = (EditText) mainactivity.findViewById(R.id.txtCVV2Text);

	    // Set the next focus on edit text on Keyboard Next Click
	    CardNo.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isActionHandled = false;
				// Only the keyboard's Next action is consumed, moving focus to the CVV field;
				// returning false for other actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					txtCVV.requestFocus();
					isActionHandled = true;
				}
				return isActionHandled;
			}
	    });
	    
	    // for demo mode we will load the creditCard details.
	    if (MainActivity.MODE == MainActivity.DEMO_MODE) {
		// Demo mode shows a masked number; setBean and creditCardValidation replace this exact
		// text with the full demo number before using it.
		CardNo.setText("XXXXXXXXXXXX1111");
		txtCVV.setText("123");
	    }

	    expiryDate = (Button) mainactivity.findViewById(R.id.expirybtn);
	    
	    // The expiry defaults to the current month, formatted with Locale.US so the month name
	    // matches the keys in monthTable.
	    Calendar calendar = Calendar.getInstance();
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH)+ 1;
	    expiryDate.setTextColor(Color.BLACK);
	    // Button text must keep the form "<4-digit year> <English month name>": the year is read from
	    // the first four characters and the month name from the rest.
	    expiryDate.setText(String.format(Locale.US, "%tY %tB", calendar, calendar));
	    expiryDate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			    RenviliaLog.addLog("ExpirtyDate clicked");
			    // The keyboard is hidden before the calendar opens; the calendar is given the
			    // button so that it can set the chosen expiry as the button's text.
			    mainactivity.hideKeyboard(CardNo);
			    mainactivity.showCustomCalendar(expiryDate);
			}
	    });
	    cvvOption = (ExtendedSpinner) mainactivity.findViewById(R.id.CVV2Options);
	    // Use the larger spinner text layout on 1280 high screens
	    if (mainactivity.getScreeHeight() == 1280) {
		cvv2Adapter = ArrayAdapter.createFromResource(mainactivity,
			R.array.CVV2OptionsArray, R.layout.my_spinner_text);
	    } else {
		cvv2Adapter = ArrayAdapter.createFromResource(mainactivity,
			R.array.CVV2OptionsArray,
			android.R.layout.simple_spinner_item);
	    }

	    cvv2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Bean keys are paired with the adapter labels by position, so the order of
	    // CVV2OptionsArray must match these four keys. Position 0, PRESENT, is the only choice
	    // that requires CVV text.
	    cvvOption.mapItemData("PRESENT", cvv2Adapter.getItem(0));
	    cvvOption.mapItemData("NOT_PRESENT", cvv2Adapter.getItem(1));
	    cvvOption.mapItemData("ILLEGIBLE", cvv2Adapter.getItem(2));
	    cvvOption.mapItemData("NOT_PROVIDED", cvv2Adapter.getItem(3));
	    cvvOption.setSelection(0);
	    cvvOption.setAdapter(cvv2Adapter);
	    cvvOption.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
			    int pos, long id) {
		    	((TextView) view).setTextColor(Color.BLACK);
		    	// Any choice other than PRESENT locks and clears the CVV field, so no CVV is
		    	// stored for those options, and isValid skips its CVV checks for them.
		    	if (pos != 0) {
		    		txtCVV.setFocusable(false);
		    		txtCVV.setFocusableInTouchMode(false);
		    		txtCVV.setText("");
	    		} else {
	    			txtCVV.setFocusable(true);
	    			txtCVV.setFocusableInTouchMode(true);
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
	    });

	    processType = (ExtendedSpinner) mainactivity.findViewById(R.id.processType);
	    // Use the larger spinner text layout on 1280 high screens
	    if (mainactivity.getScreeHeight() == 1280) {
		saleAdapter = ArrayAdapter.createFromResource(mainactivity,
			R.array.SaleOptionsArray, R.layout.my_spinner_text);
	    } else {
		saleAdapter = ArrayAdapter.createFromResource(mainactivity,
			R.array.SaleOptionsArray,
			android.R.layout.simple_spinner_item);
	    }
	    saleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Position 0 maps to SALE and position 1 to AUTHONLY; the key, not the label, is what
	    // setBean stores as the transaction type.
	    processType.mapItemData("SALE", saleAdapter.getItem(0));
	    processType.mapItemData("AUTHONLY", saleAdapter.getItem(1));
	    processType.setSelection(0);
	    processType.setAdapter(saleAdapter);
	    processType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				((TextView) view).setTextColor(Color.BLACK);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	    
	    btnNext = (Button) mainactivity.findViewById(R.id.btnNext);
	    btnNext.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainactivity.hideKeyboard(CardNo);
				// Validation runs first, so setBean never stores a form that failed a check. If
				// the user arrived with the previous button, the flag is cleared and isNext is
				// set, so a later load of this page does not refill from the bean.
				if (isValid()) {
					setBean();
					if (MainActivity.isPreviousClick) {
						MainActivity.isPreviousClick = false;
						MainActivity.isNext = true;
					}
					MainActivity.setCurrentPage(ENTER_AMOUNT_EMAIL);
					mainactivity.setViewToDisplayablePage();
			    	}

			}
	    });
	    // This runs last because fillData needs both adapters to be set to find the saved options.
	    if (MainActivity.isPreviousClick) {
			fillData();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    MainActivity.showLog("Erro in Load CreditCardDetailPage ::"
		    + e.getMessage());
	}
    }

    // Fill the card details from the bean
    public void fillData() {
	// Expects the bean's expiry in setBean's form, four year digits then two month digits. For
	// example, a month part of "07" becomes arrMonth[6], "July", and the button text becomes year
	// + " July".
	String selectedMonth = MainActivity.bean.getRb_expiryDate().substring(4, 6);
	String selectedYear = MainActivity.bean.getRb_expiryDate().substring(0, 4);
	selectedMonth = arrMonth[Integer.parseInt(selectedMonth) - 1];
	String cvvOptions = MainActivity.bean.getRb_CVV2Availability();
	String saleOptions = MainActivity.bean.getRb_transactionType();

	CardNo.setText(MainActivity.bean.getRb_CCNumber());
	// In demo mode the full demo number is masked again, so the form shows it the same way
	// loadPage first did.
	if ((MainActivity.MODE == MainActivity.DEMO_MODE) && (MainActivity.bean.getRb_CCNumber()).equals("4111111111111111")) {
	    CardNo.setText("XXXXXXXXXXXX1111");
	}
	expiryDate.setText(selectedYear + " " + selectedMonth);
	// The stored key, such as NOT_PRESENT, is mapped back to its label and then to that label's
	// position in the adapter.
	cvvOption.setSelection(cvv2Adapter.getPosition(cvvOption.getMetaItemData(cvvOptions).toString()));
	txtCVV.setText(MainActivity.bean.getRb_CVV2());
	processType.setSelection(saleAdapter.getPosition(processType.getMetaItemData(saleOptions).toString()));
    }

    protected void setBean() {
	MainActivity.bean.setRb_actualTransactionType(MainActivity.CURR_SELECTED_TRANSACTION_TYPE);
	String currSelectedDate = expiryDate.getText().toString();
	// The first four characters are the year and the trimmed rest is the month name: "July"
	// becomes "JULY" and then "07". If a name is not in the table, mm keeps the raw text.
	String yy = currSelectedDate.substring(0, 4);
	String mm = currSelectedDate.substring(4, currSelectedDate.length()).trim();
	if (monthTable.containsKey(mm.toUpperCase(Locale.US))) {
	    mm = monthTable.get(mm.toUpperCase(Locale.US)).toString();
	}
	// The selected label is turned back into its key, for example PRESENT, and that key is what
	// goes into the bean.
	String selCvvOption = cvvOption.getMetaItemKey(cvvOption.getSelectedItem().toString()).toString();
	String cardType = "";
	String cardNo = CardNo.getText().toString();
	if ((MainActivity.MODE == MainActivity.DEMO_MODE) && (CardNo.getText().toString()).equals("XXXXXXXXXXXX1111")) {
	    cardNo = "4111111111111111";
	}
	// An empty number skips the card-type lookup, so the card type stays ""; otherwise element 1
	// of getCardType's array is used as the type.
	if (!cardNo.equals("")) {
	    String[] strCardType = CreditCard.getCardType(cardNo);
	    cardType = strCardType[1];
	}

	MainActivity.bean.setRb_CCNumber(cardNo);
	MainActivity.bean.setRb_cardType(cardType);
	MainActivity.bean.setRb_expiryDate(yy + mm);
	MainActivity.bean.setRb_CVV2Availability(selCvvOption);

	MainActivity.bean.setRb_CVV2(txtCVV.getText().toString());
	MainActivity.bean.setRb_transactionType(processType.getMetaItemKey(processType.getSelectedItem().toString()).toString());
    }

    /**
     * The CVV is checked only after the card and expiry pass, and only when PRESENT is chosen. An
     * empty CVV gets its own message, with different text in demo mode, and fewer than three
     * digits is rejected; no upper length is checked here.
     */
    protected boolean isValid() {
	boolean isCardDetailsValid = false;
	if (creditCardValidation()) {
	    if (cvvOption.getSelectedItemPosition() == 0
		    && txtCVV.getText().length() == 0) {
		if (MainActivity.MODE != MainActivity.DEMO_MODE) {
		    MainActivity.showAlert(mainactivity, "Alert!",
			R.string.creditcarddetails_cvvEmptyErrMsg, "OK",
			txtCVV);
		} else {
		    MainActivity.showAlert(mainactivity, "Alert!",
			R.string.creditcarddetails_cvvEmptyErrMsgDemo, "OK",
			txtCVV);
		}
	    } else if (cvvOption.getSelectedItemPosition() == 0
		    && txtCVV.getText().length() < 3) {
		MainActivity.showAlert(mainactivity, "Alert!",
		    R.string.creditcarddetails_cvvInvalidErrMsg, "OK",
		    txtCVV);
	    } else {
		isCardDetailsValid = true;
	    }
	}
	return isCardDetailsValid;
    }


    /**
     * The checks run in order: demo masking, empty number, Luhn digit, year, then month. The first
     * failure shows an alert focused on the field at fault and the method returns false. The
     * number and card type are written to the bean before the Luhn check, so they are stored even
     * when validation fails.
     */
    protected boolean creditCardValidation() {
	boolean isValid = false;
	try {

	    int curYear = Calendar.getInstance().get(Calendar.YEAR);
	    int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
	    int curDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

	    String currSelectedDate = expiryDate.getText().toString();
	    String selectedYear = currSelectedDate.substring(0, 4);
	    String selectedMonth = currSelectedDate.substring(4, currSelectedDate.length()).trim();

	    if (monthTable.containsKey(selectedMonth.toUpperCase(Locale.US))) {
		selectedMonth = monthTable.get(selectedMonth.toUpperCase(Locale.US))
			.toString();
	    }

	    String strEnteredCardNumber = CardNo.getText().toString();
		// In demo mode only the exact masked demo number is accepted; any other text containing
		// "XXXX" is masked and cannot be checked, so it is rejected.
		if (MainActivity.MODE == MainActivity.DEMO_MODE) {

		    if ((CardNo.getText().toString()).equals("XXXXXXXXXXXX1111")) {
				strEnteredCardNumber = "4111111111111111";
		    } else if (CardNo.getText().toString().contains("XXXX")) {
				MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccInvalidErrMsg, "OK", CardNo);
				return false;
		 	}
		}

	    if (strEnteredCardNumber.equals("")) {
		MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccEmptyErrMsg, "OK", CardNo);
		isValid = false;
	    } else {
		// detect card type
		String[] strCardType = CreditCard.getCardType(strEnteredCardNumber);
		MainActivity.bean.setRb_CCNumber(strEnteredCardNumber);
		MainActivity.bean.setRb_cardType(strCardType[1]);

		if (!LuhnCheck.isValid(strEnteredCardNumber)) {
		    MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccInvalidErrMsg, "OK", CardNo);
		    isValid = false;

		} else {
		    // A past year fails. In the current year a month earlier than today's fails, while the
		    // current month itself passes. A month name not found in monthTable makes parseInt
		    // throw, which the catch reports as an invalid card.
		    if (Integer.parseInt(selectedYear) < curYear) {
		    	MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccYearInvalidErrMsg, "OK", expiryDate);
		    	isValid = false;
		    } else {
		    	// validation for month and year
		    	if (Integer.parseInt(selectedYear) == curYear && Integer.parseInt(selectedMonth) < curMonth) {
		    		MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccMonthInvalidErrMsg, "OK", expiryDate);
		    		isValid = false;
		    	} else {
		    		isValid = true;
		    	}
		    }
		}
	}

	} catch (Exception e) {
	    // Any exception, such as button text shorter than four characters, is shown as the
	    // invalid-card alert rather than allowed to escape.
	    MainActivity.showAlert(mainactivity, "Alert!", R.string.creditcarddetails_ccInvalidErrMsg, "OK", CardNo);
	    isValid = false;
	}

	return isValid;
 	}
}
