/*
 * Stand-in for the IDTech UniMag card reader's SDK. The audio-jack reader and its SDK can't be had
 * here, so this declares only what MainActivity uses; a run plays the reader by calling
 * MainActivity's callbacks.
 */
package IDTech.MSR.uniMag;

/**
 * Callbacks from the reader to the app.
 */
public interface uniMagReaderMsg {

	boolean getUserGrant(int type, String message);

	void onReceiveMsgToConnect();

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgToSwipeCard();

	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

	void onReceiveMsgTimeout(String message);

	void onReceiveMsgSDCardDFailed(String message);

	void onReceiveMsgFailureInfo(int errorCode, String message);

	void onReceiveMsgAutoConfigProgress(int progressValue);

	void onReceiveMsgCommandResult(int commandID, byte[] respData);
}
