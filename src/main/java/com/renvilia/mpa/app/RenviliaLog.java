/*
 * Keeps log lines in one static list shared by every caller, returns them newline-joined, and
 * empties them on demand.
 */
package com.renvilia.mpa.app;

import java.util.Vector;

public class RenviliaLog {

	private static Vector vecLog = new Vector();
private MainActivity mainactivity;
	public static void addLog(String data)
	{
		vecLog.addElement(data);
	}
	public static String getLog()
	{
		StringBuffer temp = new StringBuffer();
		for(int i=0;i<vecLog.size();i++)
		{
			temp.append((String)vecLog.elementAt(i));
			// Every entry, the last included, gets a trailing newline; an empty log yields an
			// empty string.
			temp.append("\n");
		}
		return new String(temp);
	}
	public static void clearLog() {
		vecLog.clear();
	}

}
