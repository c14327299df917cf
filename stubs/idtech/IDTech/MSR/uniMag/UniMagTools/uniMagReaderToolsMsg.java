/*
 * Stand-in for the IDTech UniMag card reader's SDK. The audio-jack reader and its SDK can't be had
 * here, so this declares only what MainActivity uses; a run plays the reader by calling
 * MainActivity's callbacks.
 */
package IDTech.MSR.uniMag.UniMagTools;

/**
 * Callbacks from the SDK tools (challenge and firmware update) to the app.
 */
public interface uniMagReaderToolsMsg {

	void onReceiveMsgChallengeResult(int result, byte[] keyID);

	void onReceiveMsgUpdateFirmwareProgress(int result);

	void onReceiveMsgUpdateFirmwareResult(int result);
}
