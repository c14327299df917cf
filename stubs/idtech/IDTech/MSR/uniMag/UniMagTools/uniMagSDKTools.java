/*
 * Stand-in for the IDTech UniMag card reader's SDK. The audio-jack reader and its SDK can't be had
 * here, so this keeps what it is given and does nothing else; a run plays the reader by calling
 * MainActivity's callbacks.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.uniMagReader;

import android.content.Context;

/**
 * The SDK tools, tied to a reader. Here the proxy handed to the reader is the tools object itself.
 */
public class uniMagSDKTools {

	private final Context mContext;
	private final uniMagReaderToolsMsg mListener;
	private uniMagReader mReader;

	public uniMagSDKTools(Context context, uniMagReaderToolsMsg listener) {
		mContext = context;
		mListener = listener;
	}

	public void setUniMagReader(uniMagReader reader) {
		mReader = reader;
	}

	public uniMagSDKTools getSDKToolProxy() {
		return this;
	}
}
