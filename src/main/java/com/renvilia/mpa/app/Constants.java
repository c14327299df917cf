/*
 * Defines byte codes that name each screen of the app, one per constant, numbered in a single run
 * from 0 to 71. Pages pass these codes to MainActivity.setCurrentPage and then call
 * setViewToDisplayablePage to switch screens, as the credit-card and demo pages do. Classes
 * implement this interface so they can use the names without a prefix. Each value appears once, so
 * one code stands for one screen.
 */
package com.renvilia.mpa.app;

/**
 * All fields of an interface are implicitly public static final, so each constant is a
 * compile-time constant. Because the type is byte, no code can go above 127; a larger literal
 * would not compile.
 */
public interface Constants {

	// 0 to 9
	public static final byte MERCHANT_PAGE = 0;
	public static final byte LOGIN_PAGE = 1;
	public static final byte CONFIGURE_DEVICE_PAGE = 2;
	/**
	 * The demo button on the start screen sets this page as the destination once demo mode is
	 * switched on.
	 */
	public static final byte MENU_PAGE = 3;
	public static final byte FORCEFULLY_CHANGE_PASS = 4;
	/**
	 * The spelling USUCCESSFUL recurs in several names below, so code referring to these constants
	 * must use it as written.
	 */
	public static final byte LOGIN_USUCCESSFUL_PAGE = 5;
	public static final byte CHANGE_PIN_STATUS_PAGE = 6;
	public static final byte CHANGE_PIN_USUCCESSFUL_PAGE = 7;
	public static final byte EXIT_CONFIRMATION_PAGE = 8;
	public static final byte CONFIGURATION_PAGE = 9;

	// 10 to 20
	public static final byte CONFIG_CHANGE_PIN_PAGE = 10;
	public static final byte PASSWORDPOLICY_PAGE = 11;
	public static final byte CONFIN_PASSWORDPOLICY_PAGE = 12;
	public static final byte CONFIG_CHANGE_PIN_USUCCESSFUL_PAGE = 13;
	public static final byte SALE_OPTION = 14;
	public static final byte CREDITCARD_DETAILS_FORM = 15;
	/**
	 * The credit-card form moves here from its Next button once the card, expiry and CVV are valid
	 * and copied into the shared bean.
	 */
	public static final byte ENTER_AMOUNT_EMAIL = 16;
	public static final byte FORCE_AUTH_PAGE = 17;
	public static final byte FORCE_ENTER_AMOUNT_EMAIL = 18;
	public static final byte FORCE_AUTH__TRANSACTION_SUCCESSFUL_PAGE = 19;
	public static final byte FORCE_AUTH__TRANSACTION_UNSUCCESSFUL_PAGE = 20;

	// 21 to 40
	public static final byte EMAIL_PRINT_PAGE = 21;
	public static final byte TRANSACTION_DETAIL_PAGE = 22;
	public static final byte TRANSACTION_DETAIL_ERROR_PAGE = 23;
	public static final byte REPRINT_ENTER_EMAIL = 24;
	public static final byte REPRINT_TRANSACTION_PAGE = 25;
	public static final byte TRANSACTION_SUMMARY_PAGE = 26;
	public static final byte TRANSACTION_UNSCCESSFUL_PAGE = 27;
	public static final byte SEARCH_REPORTS_PAGE = 28;
	public static final byte SEARCH_TRANSACTION_PAGE = 29;
	public static final byte SEARCH_REPORT_UNSUCCESSFUL_PAGE = 30;
	public static final byte REPORT_ENTER_EMAIL = 31;
	public static final byte REPORT_TRANSACTION_PAGE = 32;
	public static final byte REPORT_UNSUCCESSFUL_PAGE = 33;
	public static final byte SEARCH_VOID_PAGE = 34;
	public static final byte SEARCH_VOID_TRANSACTION_PAGE = 35;
	public static final byte SEARCH_VOID_UNSUCCESSFUL_PAGE = 36;
	public static final byte VOID_ENTER_EMAIL = 37;
	public static final byte VOID_TRANSACTION_PAGE = 38;
	public static final byte VOID_UNSUCCESSFUL_PAGE = 39;
	public static final byte SEARCH_REFUND_PAGE = 40;

	// 41 to 59
	public static final byte SEARCH_REFUND_TRANSACTION_PAGE = 41;
	public static final byte SEARCH_REFUND_UNSUCCESSFUL_PAGE = 42;
	public static final byte REFUND_ENTER_EMAIL = 43;
	public static final byte REFUND_TRANSACTION_PAGE = 44;
	public static final byte REFUND_UNSUCCESSFUL_PAGE = 45;
	public static final byte CLEAN_DATABASE_PAGE = 46;
	public static final byte CLEAN_DATABASE_SUCCESSFUL_PAGE = 47;
	public static final byte CLEAN_DATABASE_UNSUCESSFUL_PAGE = 48;
	public static final byte CHANGE_PIN_PAGE = 49;
	public static final byte DISCOVER_DEVICES = 50;
	public static final byte DISCOVERED_DEVICES = 51;
	/**
	 * Codes are shared across the whole flow, so a new screen needs a value that no other constant
	 * already uses.
	 */
	public static final byte SPLASH_SCREEN = 52;
	public static final byte DEMO_SIGN_SCREEN = 53;
	public static final byte SHOW_REPORT_PAGE = 54;
	public static final byte REMOVE_DEVICE = 55;
	public static final byte SETDEFAULT_DEVICE = 56;
	public static final byte SWIPE_PAGE = 57;
	public static final byte SWIPE_ENTER_AMOUNT_EMAIL = 58;
	public static final byte TEST_PRINT = 59;

	// 60 to 71
	public static final byte SALE_SIGNATURE_PAGE = 60;
	public static final byte SWIPE_SIGNATURE_PAGE = 61;
	public static final byte FORCE_SIGNATURE_PAGE = 62;
	public static final byte VOID_SIGNATURE_PAGE = 63;
	public static final byte REFUND_SIGNATURE_PAGE = 64;
	public static final byte REPRINT_SIGNATURE_PAGE = 65;
	public static final byte REPORT_SIGNATURE_PAGE = 66;
	public static final byte TRANSACTION_PARTIALLY_AUTHORIZED = 67;
	public static final byte PARTIAL_TRANSACTION_SUMMARY_PAGE = 68;
	public static final byte SEARCH_DUPLICATE_TASKID = 69;
	public static final byte SWIPE_TRANSACTION_UNSUCCESSFUL_PAGE = 70;
	/**
	 * This is the highest code in use; a new screen would take 72 and must stay within the byte
	 * range.
	 */
	public static final byte SIGNATURE_VIEW = 71;

}
