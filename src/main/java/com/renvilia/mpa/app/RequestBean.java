/*
 * Holds the string fields of one card transaction, along with login, merchant, device and
 * processor identifiers, in a single mutable bean that other screens read and write through
 * package-level getters and setters. Three reset methods blank different subsets of the
 * transaction fields. setAll clears the most, setTransactionData keeps the response code and
 * confirmation message, and partialSetAll keeps the response code, task ID, both amounts and the
 * requested tip. deleteCardData strips sensitive card data after use and masks the card number.
 * None of the resets touch the original transaction ID, user, merchant, password, login, device,
 * change-password or processor MID/TID fields, so those values persist across transactions.
 */
package com.renvilia.mpa.app;

public class RequestBean implements KeyConstants{
	/**
	 * Creates the bean with every transaction field blank.
	 */
	public RequestBean(){
		// Fields outside setAll's list, such as login, merchant and device, stay null after
		// construction rather than blank. The signature data also starts as null.
		setAll("");
	}
	
	/**
	 * Sets each listed field to value, but sets signature data to null whatever value is. SaleMenu
	 * calls this with "" before a new sale unless the response code is "0002", in which case it
	 * calls partialSetAll.
	 */
	void setAll(String value){
		rb_ResponceCode = value;
		rb_renviLiaTransID = value;
		rb_referenceNumber = value;
		rb_TaskID = value;
		rb_cardType = value;
		rb_cardHolderName = value;
		rb_CCNumber = value;
		rb_expiryDate = value;
		rb_email = value;
		rb_receiptType = value;
		rb_Timestamp = value;
		rb_hostRefNumber = value;
		rb_authCode = value;
		rb_amount = value;
		rb_transactionAmount = value;
		rb_actualTransactedAmount = value;
		rb_confMessage = value;
		rb_transactionType = value;
		rb_subServiceCode = value;
		rb_transactionMode = value;
		rb_actualTransactionType = value;
		rb_CVV2 = value;
		rb_Track1 = value;
		rb_Track2 = value;
		rb_CVV2Availability = value;
		rb_Zipcode = value;
		rb_TransactionTimeMilli = value;
		rb_Tips = value;
		rb_SequenceNo = value;
		rb_RequestedTip = value;
		rb_PartialAuthAmount = value;
		rb_signatureData = null;
		rb_encryptedTrackData = value;
		MainActivity.showLog("**SET ALL DATA BLANK**");
	}
	
	/**
	 * Same field list as setAll except that rb_ResponceCode and rb_confMessage are left untouched,
	 * so the last response and confirmation text survive this reset.
	 */
	public void setTransactionData(String value){
		
		rb_renviLiaTransID = value;
		rb_referenceNumber = value;
		rb_TaskID = value;
		rb_cardType = value;
		rb_cardHolderName = value;
		rb_CCNumber = value;
		rb_expiryDate = value;
		rb_email = value;
		rb_receiptType = value;
		rb_Timestamp = value;
		rb_hostRefNumber = value;
		rb_authCode = value;
		rb_amount = value;
		rb_transactionAmount = value;
		rb_actualTransactedAmount = value;
		rb_transactionType = value;
		rb_subServiceCode = value;
		rb_transactionMode = value;
		rb_actualTransactionType = value;
		rb_CVV2 = value;
		rb_Track1 = value;
		rb_Track2 = value;
		rb_CVV2Availability = value;
		rb_Zipcode = value;
		rb_TransactionTimeMilli = value;
		rb_Tips = value;
		rb_SequenceNo = value;
		rb_RequestedTip = value;
		rb_PartialAuthAmount = value;
		rb_signatureData = null;
		rb_encryptedTrackData = value;
		MainActivity.showLog("**SET TransactionData BLANK**");
	
	}
	
	/**
	 * Leaves rb_ResponceCode, rb_TaskID, rb_amount, rb_transactionAmount and rb_RequestedTip as
	 * they are. These are exactly the values SaleMenu reads to show the remaining balance, so a
	 * follow-up payment after a "0002" response can still see the requested total, the
	 * already-paid amount and the tip.
	 */
	void partialSetAll(String value){
		rb_renviLiaTransID = value;
		rb_referenceNumber = value;
		rb_cardType = value;
		rb_cardHolderName = value;
		rb_CCNumber = value;
		rb_expiryDate = value;
		rb_email = value;
		rb_receiptType = value;
		rb_Timestamp = value;
		rb_hostRefNumber = value;
		rb_authCode = value;
		rb_actualTransactedAmount = value;
		rb_confMessage = value;
		rb_transactionType = value;
		rb_subServiceCode = value;
		rb_transactionMode = value;
		rb_actualTransactionType = value;
		rb_CVV2 = value;
		rb_Track1 = value;
		rb_Track2 = value;
		rb_CVV2Availability = value;
		rb_Zipcode = value;
		rb_TransactionTimeMilli = value;
		rb_Tips = value;
		rb_SequenceNo = value;
		rb_PartialAuthAmount = value;
		rb_signatureData = null;
		rb_encryptedTrackData = value;
		MainActivity.showLog("**SET PARTIAL DATA BLANK**");
	}
	
	/**
	 * value is written only to the expiry, CVV2, track and encrypted-track fields. The card number
	 * is masked instead of overwritten, and every other field is kept.
	 */
	void deleteCardData(String value){
		
		rb_expiryDate = value;
		rb_CVV2 = value;
		rb_Track1 = value;
		rb_Track2 = value;
		rb_encryptedTrackData = value;
		
		// Keep only the last four digits of the card number
		if(rb_CCNumber!=null && !rb_CCNumber.equals("")){
			// For example, "4111111111111111" becomes "XXXX XXXX XXXX 1111". The prefix is fixed,
			// so the masked form has the same shape whatever the original length.
			rb_CCNumber = "XXXX XXXX XXXX "+rb_CCNumber.substring(rb_CCNumber.length()-4,rb_CCNumber.length());
		}
		
		// The track data held statically on MainActivity gets deleteTrackData("") and then its
		// reference is set to null, so card data is removed from that holder as well as from this
		// bean.
		if(MainActivity.trackData!=null){
			MainActivity.trackData.deleteTrackData("");
			MainActivity.trackData = null;
		}
	
	}
	
	void setRb_SequenceNo(String rb_SequenceNo) {
		this.rb_SequenceNo = rb_SequenceNo;
	}
	
	String getRb_SequenceNo() {
		return rb_SequenceNo;
	}
	
	void setRb_Tips(String rb_Tips) {
		this.rb_Tips = rb_Tips;
	}
	
	String getRb_Tips() {
		return rb_Tips;
	}
	
	
	String getRb_CVV2Availability() {
		
		return this.rb_CVV2Availability;
	}
	
	void setRb_CVV2Availability(String rb_CVV2Availability) {
		this.rb_CVV2Availability = rb_CVV2Availability;
	}
	
	/**
	 * rb_Proc_MID and rb_Proc_TID are never changed by any reset method, so they keep their values
	 * until set again.
	 */
	String getRb_Proc_MID() {
		return rb_Proc_MID;
	}
	
	void setRb_Proc_MID(String rb_Proc_MID) {
		this.rb_Proc_MID = rb_Proc_MID;
	}
	
	String getRb_Proc_TID() {
		return rb_Proc_TID;
	}
	
	void setRb_Proc_TID(String rb_Proc_TID) {
		this.rb_Proc_TID = rb_Proc_TID;
	}
	
	String getRb_Track1() {
		return rb_Track1;
	}
	
	void setRb_Track1(String rb_Track1) {
		this.rb_Track1 = rb_Track1;
	}
	
	String getRb_Track2() {
		return rb_Track2;
	}
	
	void setRb_Track2(String rb_Track2) {
		this.rb_Track2 = rb_Track2;
	}
	
	String getRb_ChangePassword() {
		return rb_ChangePassword;
	}
	
	void setRb_ChangePassword(String rb_ChangePassword) {
		this.rb_ChangePassword = rb_ChangePassword;
	}
	
	String getRb_CVV2() {
		return rb_CVV2;
	}
	
	void setRb_CVV2(String rb_CVV2) {
		this.rb_CVV2 = rb_CVV2;
	}
	
	String getRb_Login() {
		return rb_Login;
	}
	
	void setRb_Login(String rb_Login) {
		this.rb_Login = rb_Login;
	}
	
	String getRb_DeviceID() {
		return rb_DeviceID;
	}
	
	void setRb_DeviceID(String rb_DeviceID) {
		this.rb_DeviceID = rb_DeviceID;
	}
	
	String getRb_MerchantID() {
		return rb_MerchantID;
	}
	
	void setRb_MerchantID(String rb_MerchantID) {
		this.rb_MerchantID = rb_MerchantID;
	}
	
	String getRb_Password() {
		return rb_Password;
	}
	
	void setRb_Password(String rb_Password) {
		this.rb_Password = rb_Password;
	}
	
	String getRb_UserID() {
		return this.rb_UserID;
	}
	
	void setRb_UserID(String rb_UserID) {
		this.rb_UserID = rb_UserID;
	}
	
	String getRb_CCNumber() {
		return this.rb_CCNumber;
	}
	
	void setRb_CCNumber(String rb_CCNumber) {
		this.rb_CCNumber = rb_CCNumber;
	}
	
	/**
	 * SaleMenu compares this value with "0002" to choose between a partial reset and a full reset.
	 * Of the reset methods, only setAll clears it.
	 */
	String getRb_ResponceCode() {
		return this.rb_ResponceCode;
	}
	
	void setRb_ResponceCode(String rb_ResponceCode) {
		this.rb_ResponceCode = rb_ResponceCode;
	}
	
	String getRb_Timestamp() {
		return this.rb_Timestamp;
	}
	
	void setRb_Timestamp(String rb_Timestamp) {
		this.rb_Timestamp = rb_Timestamp;
	}
	
	String getRb_amount() {
		return this.rb_amount;
	}
	
	void setRb_amount(String rb_amount) {
		this.rb_amount = rb_amount;
	}
	
	String getRb_transactionAmount() {
		return this.rb_transactionAmount;
	}
	
	void setRb_transactionAmount(String rb_transactionAmount) {
		this.rb_transactionAmount = rb_transactionAmount;
	}

	String getRb_actualTransactedAmount() {
		return this.rb_actualTransactedAmount;
	}

	void setRb_actualTransactedAmount(String rb_actualTransactedAmount) {
		this.rb_actualTransactedAmount = rb_actualTransactedAmount;
	}

	String getRb_authCode() {
		return this.rb_authCode;
	}
	
	void setRb_authCode(String rb_authCode) {
		this.rb_authCode = rb_authCode;
	}
	
	String getRb_cardHolderName() {
		return this.rb_cardHolderName;
	}
	
	void setRb_cardHolderName(String rb_cardHolderName) {
		this.rb_cardHolderName = rb_cardHolderName;
	}
	
	String getRb_cardType() {
		return this.rb_cardType;
	}
	
	void setRb_cardType(String rb_cardType) {
		this.rb_cardType = rb_cardType;
	}
	
	String getRb_confMessage() {
		return this.rb_confMessage;
	}
	
	void setRb_confMessage(String rb_confMessage) {
		this.rb_confMessage = rb_confMessage;
	}
	
	String getRb_expiryDate() {
		return this.rb_expiryDate;
	}
	
	void setRb_expiryDate(String rb_expiryDate) {
		this.rb_expiryDate = rb_expiryDate;
	}
	
	String getRb_email() {
		return this.rb_email;
	}
	
	void setRb_email(String rb_email) {
		this.rb_email = rb_email;
	}
	
	String getRb_receiptType() {
		return this.rb_receiptType;
	}
	
	void setRb_receiptType(String rb_receiptType) {
		this.rb_receiptType = rb_receiptType;
	}
	
	String getRb_hostRefNumber() {
		return this.rb_hostRefNumber;
	}
	
	void setRb_hostRefNumber(String rb_hostRefNumber) {
		this.rb_hostRefNumber = rb_hostRefNumber;
	}
	
	String getRb_renviLiaTransID() {
		return this.rb_renviLiaTransID;
	}
	
	void setRb_renviLiaTransID(String rb_renviLiaTransID) {
		this.rb_renviLiaTransID = rb_renviLiaTransID;
	}
	
	String getRb_referenceNumber() {
		return this.rb_referenceNumber;
	}
	
	void setRb_referenceNumber(String rb_referenceNumber) {
		this.rb_referenceNumber = rb_referenceNumber;
	}

	String getRb_originalTransID() {
		return this.rb_originalTransID;
	}

	void setRb_originalTransID(String rb_originalTransID) {
		this.rb_originalTransID = rb_originalTransID;
	}

	String getRb_TaskID() {
		return this.rb_TaskID;
	}
	
	void setRb_TaskID(String rb_TaskID) {
		this.rb_TaskID = rb_TaskID;
	}
	
	String getRb_transactionMode() {
		return this.rb_transactionMode;
	}

	void setRb_transactionMode(String rb_transactionMode) {
		this.rb_transactionMode = rb_transactionMode;
	}
	
	String getRb_transactionType() {
		return this.rb_transactionType;
	}
	
	String getRb_actualTransactionType() {
		return this.rb_actualTransactionType;
	}

	void setRb_actualTransactionType(String rb_actualTransactionType) {
		this.rb_actualTransactionType = rb_actualTransactionType;
	}
	
	void setRb_transactionType(String rb_transactionType) {
		this.rb_transactionType = rb_transactionType;
	}
	
	String getRb_subServiceCode() {
		return this.rb_subServiceCode;
	} 
	void setRb_subServiceCode(String rb_subServiceCode) {
		this.rb_subServiceCode = rb_subServiceCode;
	}
	
	String getRb_Zipcode() {
		return this.rb_Zipcode;
	} 
	void setRb_Zipcode(String rb_Zipcode) {
		this.rb_Zipcode = rb_Zipcode;
	}
	
	String getRb_TransactionTimeMilli() {
		return this.rb_TransactionTimeMilli;
	} 
	void setRb_TransactionTimeMilli(String rb_TransactionTimeMilli) {
		this.rb_TransactionTimeMilli = rb_TransactionTimeMilli;
	}
	
	/**
	 * Copies the bytes element by element into a new array, so later changes to the caller's array
	 * do not reach the bean. data must not be null, because data.length is read first.
	 */
	void setRb_SignatureData(byte[] data){
		rb_signatureData = new byte[data.length];
		for(int i=0;i<data.length;i++){
			rb_signatureData[i] = data[i];
		}
	}
	
	/**
	 * Returns the same stored array as getRb_signatureData, not a copy, so callers share it with
	 * the bean.
	 */
	byte[] getRb_SinatureData(){
		return this.rb_signatureData ;
	}

	String getRb_RequestedTip() {
		return rb_RequestedTip;
	}

	void setRb_RequestedTip(String rbRequestedTip) {
		rb_RequestedTip = rbRequestedTip;
	}

	String getRb_PartialAuthAmount() {
		return rb_PartialAuthAmount;
	}

	void setRb_PartialAuthAmount(String rbPartialAuthAmount) {
		rb_PartialAuthAmount = rbPartialAuthAmount;
	}

	byte[] getRb_signatureData() {
		return rb_signatureData;
	}

	/**
	 * Unlike setRb_SignatureData, this stores the given reference without copying and accepts
	 * null.
	 */
	void setRb_signatureData(byte[] rbSignatureData) {
		rb_signatureData = rbSignatureData;
	}

	String getRb_encryptedTrackData() {
		return rb_encryptedTrackData;
	}

	void setRb_encryptedTrackData(String rbEncryptedTrackData) {
		rb_encryptedTrackData = rbEncryptedTrackData;
	}

	private String rb_ResponceCode;
	
	private String rb_renviLiaTransID;
	
	/**
	 * Not cleared by any reset method, so it keeps the last value set across transactions.
	 */
	private String rb_originalTransID;
	
	private String rb_referenceNumber;
	
	private String rb_TaskID;
	
	private String rb_cardType;
	
	private String rb_cardHolderName;
	
	private String rb_CCNumber;
	
	private String rb_expiryDate;
	
	private String rb_email;
	
	private String rb_receiptType;
	
	private String rb_Timestamp;
	
	private String rb_hostRefNumber;
	
	private String rb_authCode;
	
	private String rb_amount;
	
	private String rb_transactionAmount;
	
	private String rb_actualTransactedAmount;
	
	private String rb_confMessage;
	
	private String rb_transactionType;
	
	private String rb_transactionMode;

	private String rb_actualTransactionType;
	
	private String rb_subServiceCode;
	
		private String rb_Zipcode;
		
	private String rb_TransactionTimeMilli;
	
	/**
	 * The only non-String field. Every reset method sets it to null instead of to the value passed
	 * in.
	 */
	private byte[] rb_signatureData;
	
	private String rb_encryptedTrackData;
	
	private String rb_RequestedTip;

	private String rb_PartialAuthAmount;
	
	/**
	 * This and the credential, merchant and device fields below are left out of all three reset
	 * methods. They are set only through their own setters.
	 */
	private String rb_UserID;
	
	
	private String rb_CVV2;

	private String rb_Track1;
	
	private String rb_Track2;
	
	private String rb_MerchantID;
	
	private String rb_Password;
	
	private String rb_Login;
	
	private String rb_DeviceID;
	

	//Change Password
	private String rb_ChangePassword;
	
	private String rb_Tips;
	
	private String rb_CVV2Availability;
		
		
	private String rb_SequenceNo;
	
	private String rb_Proc_MID;
	private String rb_Proc_TID;

}
