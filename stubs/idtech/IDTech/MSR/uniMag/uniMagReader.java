/*
 * Stand-in for the IDTech UniMag card reader's SDK. The audio-jack reader and its SDK can't be had
 * here, so this keeps what it is given and does nothing else; a run plays the reader by calling
 * MainActivity's callbacks.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;

import android.content.Context;

/**
 * The reader. Only startSwipeCard reaches the listener: it asks for a swipe at once, as the SDK
 * does once the reader is ready.
 */
public class uniMagReader {

	private final Context mContext;
	private final uniMagReaderMsg mListener;
	private boolean mVerboseLogging;
	private String mXMLFileNameWithPath;
	private boolean mLoadConfigurationXMLFile;
	private uniMagSDKTools mSDKToolProxy;

	public uniMagReader(Context context, uniMagReaderMsg listener) {
		mContext = context;
		mListener = listener;
	}

	public void setVerboseLoggingEnable(boolean enable) {
		mVerboseLogging = enable;
	}

	public void registerListen() {
	}

	public void unregisterListen() {
	}

	public void setXMLFileNameWithPath(String path) {
		mXMLFileNameWithPath = path;
	}

	public void loadingConfigurationXMLFile(boolean load) {
		mLoadConfigurationXMLFile = load;
	}

	public void setSDKToolProxy(uniMagSDKTools proxy) {
		mSDKToolProxy = proxy;
	}

	public void startSwipeCard() {
		mListener.onReceiveMsgToSwipeCard();
	}

	public void stopSwipeCard() {
	}

	public void stopAutoConfig() {
	}

	public void release() {
	}

	/** There is no reader to ask, so the three info calls return null. */
	public String getInfoManufacture() {
		return null;
	}

	public String getInfoModel() {
		return null;
	}

	public String getSDKVersionInfo() {
		return null;
	}
}
