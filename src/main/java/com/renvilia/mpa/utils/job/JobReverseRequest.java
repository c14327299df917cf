/*
 * A queued job that posts a reversal message for one transaction ID through
 * ConnectNetwork_ReversalPost and, when a response arrives, deletes that ID from MainActivity's
 * stored records. executeJob clears the shared flgExecuted flag, starts a thread running run, then
 * starts the post.
 */
package com.renvilia.mpa.utils.job;

import com.renvilia.mpa.app.MainActivity;
import com.renvilia.mpa.net.ConnectNetwork_ReversalPost;

public class JobReverseRequest extends Job implements Runnable {

    /**
     * Shared by every instance; executeJob sets it to false, and only a run that finishes without
     * an exception sets it back to true.
     */
    public static volatile boolean flgExecuted = true;
    private String strExternalTransID = null;
    private String URL;
    private String MSG;
    private ConnectNetwork_ReversalPost load;

    public JobReverseRequest(String strURL, String strMSG, String strRenviliaTransID) {
        URL = strURL;
        MSG = strMSG;
        strExternalTransID = strRenviliaTransID;
        load = new ConnectNetwork_ReversalPost(this);
    }

    public String getExternalTransID() {
        return strExternalTransID;
    }

    public void executeJob() {
        flgExecuted = false;
        MainActivity.showLog("Exe Job(Trans ID) :- " + strExternalTransID);
        new Thread(this).start();
        load.start(URL, MSG);
    }

    public synchronized void run() {
        try {
            byte[] response = load.getData();
            // A null response leaves the ID stored.
            if (response != null) {
                MainActivity.deleteExternalTransID(MainActivity.mDbExternalIDInfo, strExternalTransID);
            }
            flgExecuted = true;
        } catch (Exception e) {
            e.printStackTrace();
            MainActivity.showLog("Error in JobReverseRequest__run::" + e.toString());
        }
    }
}
