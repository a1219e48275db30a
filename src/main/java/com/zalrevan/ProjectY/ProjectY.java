/*
 * Hosts a GL view in an activity and hands each lifecycle callback, from onCreate to onDestroy
 * plus onSaveInstanceState, to native methods of the "ProjectY" library. The same library also
 * receives key presses, account names, screen metrics, dialog input and map download progress.
 * Requests to quit, open an input box, start a download or query its status are posted to
 * mHandler, so they run on the thread that created the activity. A map download is enqueued with
 * the system DownloadManager, and downloadReceiver reacts to its completion by querying the
 * status, unzipping the archive into the addon directory and reporting the result. While the
 * activity is paused, a background thread calls BckTick about every 250 ms; actOnPause starts it
 * and actOnResume and actOnDestroy join it.
 */
package com.zalrevan.ProjectY;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProjectY extends Activity {
    public static Lock drawFrameLock = new ReentrantLock();

    private static final String TAG = "ProjectY";
    private AccountManager mAccountManager;

    /**
     * Values for Message.what; each posting method sets one of these and mHandler's switch
     * dispatches on it.
     */
    static final int MSG_QUIT = 2;
    static final int MSG_DOWNLOAD = 3;
    static final int MSG_DOWNLOADSTATUS = 4;
    static final int MSG_INPUTBOX = 5;

    /**
     * Type codes passed to ProcessInputText; the dialog's Ok button sends PY_KEYCODE_ENTER.
     */
    static final int PY_KEYCODE_ENTER = 0;
    static final int PY_KEYCODE_BACKSPACE = 1;
    static final int PY_KEYCODE_CANCELKEYBOARD = 2;


    private DownloadManager downloadManager;
    /**
     * Boxed flag that is true from a successful enqueue until downloadReceiver handles the
     * matching completion; onCreate sets it false before anything can unbox it.
     */
    private Boolean mDownloading;

    /**
     * Never assigned here, so it keeps its default 0; create and remove use the same id, so
     * removeNotification cancels what CreateNotification posted.
     */
    private int mNotifyID;

    GL2View mView;

    /**
     * Id returned by DownloadManager.enqueue; status queries filter on it and the receiver ignores
     * broadcasts for any other id, so only the latest download is tracked.
     */
    private long downloadReference;
    private boolean mReceiverRegistered = false; // downloadReceiver is registered once, released at destroy
    /**
     * Full path of the zip being downloaded, set in DoFileDownload and deleted by downloadReceiver
     * after extraction.
     */
    String mapfilename;

    static final int RC_REQUEST = 10001;
    /**
     * Put into the subject and body of both mail reports.
     */
    static final String VERSIONCODE = "71";


    /**
     * Non-null only while a tick thread exists; CreateBckService sets it and RemoveBckService
     * clears it after the join.
     */
    BackgroundThread backgroundThread;
    Handler backgroundHandler;
    /**
     * Each pass of the loop sleeps 250 ms and then calls BckTick. After setRunning(false), one
     * more BckTick can still run before the loop sees the flag and exits.
     */
    public class BackgroundThread extends Thread {
        static final String ACTION = "BckServiceAction";

        /**
         * Volatile, so the loop sees a false written by the thread that calls RemoveBckService.
         */
        volatile boolean running = false;

        void setRunning(boolean b) {
            running = b;
        }

        public synchronized void start() {
            super.start();
        }

        public void run() {
            while (running) {
                try {
                    // An interruption is only printed; the loop still calls BckTick and keeps
                    // going while running is true.
                    sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BckTick();
            }
        }


    }

    /**
     * Removes any existing thread first, so repeated calls leave at most one tick thread running.
     */
    public void CreateBckService()
    {
        log("CreateBckService");
        RemoveBckService();
        backgroundThread = new BackgroundThread();
        backgroundThread.setRunning(true);
        backgroundThread.start();
        log("CreateBckService done");
    }

    /**
     * Clears the flag and then joins, retrying the join after an interruption until the thread has
     * ended. This can block the caller for up to one sleep plus one BckTick. It returns at once
     * when no thread exists.
     */
    public void RemoveBckService()
    {
        log("RemoveBckService");
        if(backgroundThread != null)
        {
            boolean retry = true;
            backgroundThread.setRunning(false);
            while(retry)
            {
                try {
                    backgroundThread.join();
                    retry = false;
                    backgroundThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            log("RemoveBckService done");
        }
    }



    /**
     * Tapping the notification reopens this activity through a PendingIntent with request code 0
     * and FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent; auto-cancel removes the
     * notification when it is tapped.
     */
    public void CreateNotification(String bodyText)
    {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("ProjectY")
                        .setAutoCancel(true)
                        .setContentText(bodyText);

        Intent notificationIntent = new Intent(this, ProjectY.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Vibration pattern in milliseconds: wait 1000, vibrate 1000, pause 1000.
        builder.setVibrate(new long[] { 1000, 1000, 1000 });

        // mNotifyID allows you to update the notification later on.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mNotifyID, builder.build());
    }

    public void removeNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(mNotifyID);
    }

    /**
     * Goes through native ToLogfile, so it works only after System.loadLibrary in onCreate; code
     * that runs earlier uses Log.d instead.
     */
    public void log(String log)
    {
        ToLogfile("Java: " + log);
    }

    /**
     * Passes each account name of two account types to native AddUserAccount, all names of the
     * first type before those of the second. A type with no accounts adds nothing.
     */
    private void getAccountNames() {
        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        for(int i = 0; i < accounts.length; i++)
        {
            Log.d(TAG, "Java: User account found: " + accounts[i].name);
            AddUserAccount(accounts[i].name);
        }

        accounts = mAccountManager.getAccountsByType("com.amazon.pim.account.google");
        for(int i = 0; i < accounts.length; i++)
        {
            Log.d(TAG, "Java: Kindle user account found: " + accounts[i].name);
            AddUserAccount(accounts[i].name);
        }
    }

    /**
     * Back goes to native KeyBack, and Menu is consumed with no further action; returning true
     * stops the system's default handling for both, such as Back finishing the activity. Any other
     * key returns false and keeps its default behaviour.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        log("onKeyUp " + keyCode);
        boolean rc = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                rc = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                KeyBack();
                rc = true;
                break;
        }
        return rc;
    }

    public void ShowToast(final String text)
    {
        runOnUiThread(new Runnable() {
            @Override public void run() {
            }
        });
    }

    /**
     * Packs the message and the prefill text into a two-element array; the MSG_INPUTBOX case
     * unpacks index 0 and index 1 and shows the dialog on mHandler's thread.
     */
    public void CreateInputDialog(String text, String prefilltext) {
        Message myMsg = Message.obtain();
        myMsg.what = MSG_INPUTBOX;
        myMsg.obj = new String[] {text, prefilltext};
        mHandler.sendMessage(myMsg);
    }

    /**
     * Builds and shows the dialog directly, so it must run on the UI thread; CreateInputDialog
     * reaches it through mHandler for that reason.
     */
    public void ShowInputDialog(String text, String prefilltext) {
        new MyAlertDialog(this, text, prefilltext).show();
    }


    /**
     * The posted finish() leads to onDestroy with isFinishing() true, and that path ends the
     * process with System.exit.
     */
    public void QuitApp() {
        Message myMsg = Message.obtain();
        myMsg.what = MSG_QUIT;
        mHandler.sendMessage(myMsg);
    }


    /**
     * Created with the default constructor during activity construction, so it is bound to the UI
     * thread's looper. A message code that matches no case is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_QUIT:
                    log("Activity MSG_QUIT processing");
                    finish();
                    break;
                case MSG_DOWNLOAD:
                {
                    log("Activity MSG_DOWNLOAD processing");

                    // InitFileDownload puts the URI string in obj and the map id in arg1.
                    String URI = msg.obj.toString();
                    int mapID =  msg.arg1;
                    DoFileDownload(URI, mapID);
                }
                break;
                case MSG_DOWNLOADSTATUS:
                {
                    // Checks the flag again because the download can complete between
                    // QueryFileDownloadStatus posting the message and this case running.
                    if(mDownloading) {
                        log("Activity MSG_DOWNLOADSTATUS processing");
                        SendFileDownloadStatus();
                    }
                    else {
                        log("Activity MSG_DOWNLOADSTATUS not processing, download already finished");
                    }
                }
                break;
                case MSG_INPUTBOX:
                {
                    log("Activity MSG_INPUTBOX processing");
                    // The cast depends on CreateInputDialog always storing a String array of
                    // length two.
                    String[] texts = (String[])msg.obj;
                    String text = texts[0];
                    String prefilltext = texts[1];
                    ShowInputDialog(text, prefilltext);
                }
                break;
            }
        }
    };


    /**
     * Dialog with one single-line text field capped at 250 characters. Cancel sends
     * ProcessInputText an empty string with type 1, and Ok sends the field's text with
     * PY_KEYCODE_ENTER.
     */
    public class MyAlertDialog extends AlertDialog {
        public MyAlertDialog(final Context context, String text, String prefilltext) {
            super(context, R.style.myBackgroundStyle);

            this.setTitle("ProjectY");
            this.setMessage(text);

            // Set an EditText view to get user input
            final EditText input = new EditText(context);
            this.setView(input);
            input.setImeActionLabel("Ok", KeyEvent.KEYCODE_ENTER);
            input.setSingleLine();
            input.setText(prefilltext);

            int maxLength = 250;
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

            // Shows the soft keyboard when the field gains focus and hides it when the field loses
            // focus, so the keyboard goes away when the dialog closes.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        log("hasFocus");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        log("lostFocus");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            });

            this.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                    ProcessInputText("", 1);
                }
            });

            this.setButton(BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    ProcessInputText(value, PY_KEYCODE_ENTER);
                }
            });

            // Runs 100 ms after construction, by which time show() has been called, so the focus
            // and keyboard requests reach a field that is on screen.
            input.postDelayed(new Runnable() {

                @Override
                public void run() {
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, 0);
                }

            }, 100);
        }
    }

    /**
     * Posts only while a download is in progress. The handler then calls SendFileDownloadStatus,
     * which queries DownloadManager and passes code, total size and bytes so far to native.
     */
    public void QueryFileDownloadStatus() {
        log("QueryFileDownloadStatus() ");
        if(mDownloading) {
            log("QueryFileDownloadStatus() mDownloading == TRUE, query");
            Message myMsg = Message.obtain();
            myMsg.what = MSG_DOWNLOADSTATUS;
            mHandler.sendMessage(myMsg);
        }
    }

    /**
     * The system picks the app that handles the ACTION_VIEW intent for the parsed URL.
     */
    public void OpenURL(String url) {
        log("OpenURL() open url " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        log("OpenURL() open intent prepared");
        startActivity(intent);
        log("OpenURL() open intent called");
    }

    public void SendMailOOS(String mailLog) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"}); //recipients
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "ProjectY rev " + VERSIONCODE + " OOS Report"); //subject

        ArrayList<String> extra_text = new ArrayList<String>();
        extra_text.add("ProjectY went out of sync!\n\n" +
                "Write something about what you just did when it went out of sync here if you like:\n\n\n" +
                "-----------------------------\n" +
                "ProjectY Version: " + VERSIONCODE);
        mailIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extra_text);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("file://" + mailLog));
        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(mailIntent, "Oh no!!! ProjectY went out of sync!!!\nPlease eMail an OOS report..."));
    }


    /**
     * Always attaches the dump and the log. The save file is added unless its name is the literal
     * "none", so ("/x/a.dmp", "/x/a.log", "none") gives two attachments.
     */
    public void SendMail(String dumpFileName, String logFileName, String saveFileName) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"}); //recipients
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "ProjectY rev " + VERSIONCODE + " Crash Report"); //subject

        ArrayList<String> extra_text = new ArrayList<String>();
        extra_text.add("ProjectY crashed!\n\n" +
                "Write some crash description here if you like:\n\n\n" +
                "-----------------------------\n" +
                "ProjectY Version: " + VERSIONCODE);
        mailIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extra_text);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("file://" + dumpFileName));
        uris.add(Uri.parse("file://" + logFileName));
        if (!saveFileName.equals("none")) {
            uris.add(Uri.parse("file://" + saveFileName));
        }

        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(mailIntent, "Oh no!!! ProjectY crashed!!!\nPlease eMail a crash report..."));
    }

    /**
     * The name is taken relative to the addon directory; a missing file is left alone and the
     * result of delete is not checked.
     */
    private void DeleteFile(String filename) {
        String addonDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/";
        log("DeleteFile() try delete " + addonDir+filename);
        File file = new File(addonDir+filename);
        if(file.exists())
        {
            log("DeleteFile() file.exists, delete");
            file.delete();
        }
    }

    /**
     * Extracts every entry under outputPath and reports progress to native
     * FileDownloadUnzipStatus: (0,…) at the start, (1, total, done, name) before each entry, (1,
     * -1 or -2, 0, message) on failure, and (2,…) at the end. Returns true only when the whole
     * archive was read without an exception.
     */
    private boolean UnzipDownload(FileInputStream fis, String outputPath) {
        log("UnzipDownload() unzip to " + outputPath);

        // 256 KiB, used both as the read chunk and as the output buffer size.
        final int BUFFER = 256 * 1024;
        FileDownloadUnzipStatus(0, 0,0,"");
        String unzippedFilename = "";
        int totalsize = 0;
        int unzippedsize = 0;
        try {
            // available() on the still-unread stream is reported as the total size; an IOException
            // here reports -2 and returns before any entry is read.
            totalsize = fis.available();
        }
        catch (IOException e) {
            String errmsg = "Unzip: IOException "+e.toString();
            FileDownloadUnzipStatus(1, -2,0, errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();
            return false;
        }
        // Closing zis also closes the wrapped BufferedInputStream and fis.
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) { // closed also on an error
            // The trailing separator stops a sibling such as ".../addon2/x" from passing a prefix
            // check against ".../addon".
            String canonicalOutputPath = new File(outputPath).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                unzippedFilename = entry.getName();
                log("UnzipDownload() try "+ unzippedFilename);
                FileDownloadUnzipStatus(1, totalsize,unzippedsize, unzippedFilename);
                // The entry name is appended without a separator, so outputPath must end with one;
                // downloadReceiver passes ".../ProjectY/addon/".
                File outputFile = new File(outputPath+unzippedFilename);
                // Skip entries that would end up outside the target directory
                if (!outputFile.getCanonicalPath().startsWith(canonicalOutputPath)) {
                    log("UnzipDownload() skip entry outside target dir");
                    continue;
                }
                // An existing file is deleted so the entry replaces it. If the delete fails, as
                // for a non-empty directory, the exists() check below skips the entry.
                if (outputFile.exists())
                {
                    log("UnzipDownload() file.exists, delete");
                    outputFile.delete();
                }

                if (!outputFile.exists()) {
                    if (entry.isDirectory()) {
                        outputFile.mkdirs();
                    } else {
                        // Progress adds compressed sizes, so it is on the same scale as the zipped
                        // total read from available().
                        unzippedsize += (int)entry.getCompressedSize();
                        int count;
                        byte data[] = new byte[BUFFER];
                        // Write the file to the disk
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        // The file is closed also when a read or write fails
                        try (BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so this loop copies just this entry.
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            String errmsg = unzippedFilename+" : FileNotFoundException "+e.toString();
            FileDownloadUnzipStatus(1, -1,0, errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            String errmsg = unzippedFilename+" : IOException "+e.toString();
            FileDownloadUnzipStatus(1, -2,0, errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();
            return false;
        }
        FileDownloadUnzipStatus(2, 0,0,"");
        return true;
    }

    /**
     * Posts MSG_DOWNLOAD so DoFileDownload runs on mHandler's thread.
     */
    public void InitFileDownload(String URI, int mapID) {
        Message myMsg = Message.obtain();
        myMsg.what = MSG_DOWNLOAD;
        myMsg.arg1 = mapID;
        myMsg.obj = URI;
        mHandler.sendMessage(myMsg);
    }

    /**
     * Registers downloadReceiver once, requests the URI over Wi-Fi or mobile data (roaming
     * included), saves it to addon/Map<mapID>.zip, enqueues it and records its id. For mapID 7,
     * the destination is "<external storage>/ProjectY/addon/Map7.zip". A second call replaces
     * downloadReference, so the completion of the earlier download is no longer matched.
     */
    public void DoFileDownload(String URI, int mapID) {
        log("InitFileDownload() start");

        try {
            log("InitFileDownload() set filter");
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (!mReceiverRegistered) {
                registerReceiver(downloadReceiver, filter);
                mReceiverRegistered = true;
            }

            log("InitFileDownload() start the download process");
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            Uri Download_Uri = Uri.parse(URI);
            log("InitFileDownload() URI "+Download_Uri);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            log("InitFileDownload() Restrict the types");
            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(true);

            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle("ProjectY Map " + mapID);
            //Set a description of this download, to be displayed in notifications (if enabled)
            request.setDescription("ProjectY Map " + mapID + " Download Desc");


            mapfilename = Environment.getExternalStorageDirectory().toString()+"/ProjectY/addon/Map"+mapID+".zip";
            log("InitFileDownload() Save as "+mapfilename);
            File mapfile=new File(mapfilename);
            // Deletes a zip left by an earlier run before the new download is written to the same
            // path.
            if(mapfile.exists())
            {
                log("InitFileDownload() Download exists, delete");
                mapfile.delete();
            }
            Uri mapuri = Uri.fromFile(mapfile);

            //Set the local destination for the downloaded file to a path
            request.setDestinationUri(mapuri);

            log("InitFileDownload() Enqueue a new download");
            downloadReference = downloadManager.enqueue(request);

            mDownloading = true;
            log("DoFileDownload() mDownloading = TRUE");
            log("InitFileDownload() done");

        } catch (Exception e) {
            log(e.getMessage());
        }
    }


    /**
     * Returns {code, total bytes, bytes so far}. Failure reasons map to 1–9, pause reasons to
     * 10–13, pending to 14, running to 15 and success to 16. For example, a download paused while
     * waiting for the network gives {12, size, bytes}.
     */
    private int[] getFileDownloadStatus() {
        log("getFileDownloadStatus called");
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        //set the query filter to our previously Enqueued download
        myDownloadQuery.setFilterById(downloadReference);
        //Query the download manager about downloads that have been requested.
        Cursor cursor = downloadManager.query(myDownloadQuery);
        // Stays -1 when no row matches the id, or when the status or reason matches none of the
        // cases below.
        int returnvalue = -1;
        int columnIndex;
        int bytesDL;
        int fileSize;
        if(cursor != null && cursor.moveToFirst()) {
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);
            int fileSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            fileSize = cursor.getInt(fileSizeIdx);
            int bytesDLIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            bytesDL = cursor.getInt(bytesDLIdx);

            switch(status){
                case DownloadManager.STATUS_FAILED:
                    switch(reason){
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            returnvalue = 1;
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            returnvalue = 2;
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            returnvalue = 3;
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            returnvalue = 4;
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            returnvalue = 5;
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            returnvalue = 6;
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            returnvalue = 7;
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            returnvalue = 8;
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            returnvalue = 9;
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    switch(reason){
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            returnvalue = 10;
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            returnvalue = 11;
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            returnvalue = 12;
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            returnvalue = 13;
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                    returnvalue = 14;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    returnvalue = 15;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    returnvalue = 16;
                    break;
            }
        }
        else
        {
            // With no row the sizes are reported as 0.
            fileSize = 0;
            bytesDL = 0;
            log("getFileDownloadStatus !(cursor!=null && cursor.moveToFirst())");
        }
        if(cursor != null) {
            cursor.close();
        }
        log("getFileDownloadStatus returnvalue "+returnvalue);

        return new int[] { returnvalue, fileSize, bytesDL };
    }

    /**
     * DownloadManager broadcasts completion of any download, so only the id in downloadReference
     * is handled. On code 16, the zip is opened through DownloadManager, extracted into the addon
     * directory, and then deleted and removed from the download list. Any other code is turned
     * into a reason string for the log. In both cases native gets FileDownloadFinished with the
     * code.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the broadcast has no download id extra.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            log("downloadReceiver::onReceive() event downloadReference"+downloadReference+" referenceId "+referenceId);

            if(downloadReference == referenceId){
                String reason = "Unknown error";
                int[] dlStatus = getFileDownloadStatus();
                log("downloadReceiver::onReceive() dlStatus[0]: "+dlStatus[0]);

                // 16 is the download status code for a successful download
                if(dlStatus[0] != 16)
                {
                    // The reason text only goes to the log; native receives the numeric code.
                    switch (dlStatus[0]) {
                        case -1:
                            reason = "dlStatus[0] == -1";
                            break;
                        case 0:
                            reason = "dlStatus[0] == 0";
                            break;
                        case 1:
                            reason = "Cannot resume download";
                            break;
                        case 2:
                            reason = "Network device not found";
                            break;
                        case 3:
                            reason = "Target file already exists";
                            break;
                        case 4:
                            reason = "Target file error";
                            break;
                        case 5:
                            reason = "HTTP data error";
                            break;
                        case 6:
                            reason = "Insufficient space";
                            break;
                        case 7:
                            reason = "Too many redirects";
                            break;
                        case 8:
                            reason = "Unhandled HTTP code";
                            break;
                        case 9:
                            reason = "Unknown error [9]";
                            break;
                        case 10:
                            reason = "Queued for WIFI";
                            break;
                        case 11:
                            reason = "Unknown error [11]";
                            break;
                        case 12:
                            reason = "Waiting for network";
                            break;
                        case 13:
                            reason = "Waiting to retry";
                            break;
                        case 14:
                            reason = "Download still pending";
                            break;
                        case 15:
                            reason = "Download still running";
                            break;
                    }
                    // Clearing the flag on failure too stops QueryFileDownloadStatus from posting
                    // further status queries.
                    mDownloading = false;
                    log("downloadReceiver() 1 mDownloading = FALSE");
                    log("downloadReceiver() 1 Download failed, Reason: "+reason);
                }
                else
                {
                    mDownloading = false;
                    log("downloadReceiver() 2 mDownloading = FALSE");
                    log("downloadReceiver() download finished, try unzip");

                    try {
                        // Reads the file through DownloadManager by id instead of opening
                        // mapfilename.
                        ParcelFileDescriptor file = downloadManager.openDownloadedFile(downloadReference);
                        FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(file);
                        String addonDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/";
                        log("downloadReceiver() extract to ["+addonDir+"]");
                        if(!UnzipDownload(fis, addonDir))
                        {
                            log("downloadReceiver() unzip failed");
                        }
                        else
                        {
                            log("downloadReceiver() unzip complete");
                        }
                        fis.close();
                        file.close();

                        int rem;
                        log("downloadReceiver() Download delete");
                        // The zip is deleted whether or not the extraction succeeded.
                        File mapfile=new File(mapfilename);
                        mapfile.delete();
                        // rem is the number of entries DownloadManager removed, and it is only
                        // logged.
                        rem = downloadManager.remove(downloadReference);
                        log("downloadReceiver() Download deleted "+rem);
                    }
                    catch (FileNotFoundException e) {
                        log("downloadReceiver() FileNotFoundException "+e.toString());
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        log("downloadReceiver() IOException "+e.toString());
                        e.printStackTrace();
                    }
                }

                // Receives the raw code, so native sees 16 even if extraction failed; the
                // extraction result reaches native separately through FileDownloadUnzipStatus.
                FileDownloadFinished(dlStatus[0]);
                log("downloadReceiver() done");
            }
        }
    };


    /**
     * Called by the MSG_DOWNLOADSTATUS case, so it runs on mHandler's thread.
     */
    public void SendFileDownloadStatus()
    {
        log("SendFileDownloadStatus called");
        int[] dlStatus = getFileDownloadStatus();
        FileDownloadStatus(dlStatus[0], dlStatus[1], dlStatus[2]);
    }

    /**
     * Each act* method logs and calls the matching native App* method; every lifecycle override
     * calls super first and then its act* method.
     */
    protected void actOnCreate(Bundle savedInstanceState) {
        log("actOnCreate");
        AppOnCreate();
    }

    protected void actOnStart() {
        log("actOnStart");
        AppOnStart();
    }

    protected void actOnRestart() {
        log("actOnRestart");
        AppOnRestart();
    }

    /**
     * The tick thread is joined before AppOnResume, so BckTick has finished before native resume
     * starts.
     */
    protected void actOnResume() {
        log("actOnResume");
        RemoveBckService();
        AppOnResume();
    }

    /**
     * The tick thread starts before AppOnPause runs.
     */
    protected void actOnPause() {
        log("actOnPause");
        CreateBckService();
        AppOnPause();
    }

    protected void actOnStop() {
        log("actOnStop");
        AppOnStop();
    }

    /**
     * Joins the tick thread and unregisters the receiver only when the flag says it is registered,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    protected void actOnDestroy() {
        log("actOnDestroy");
        RemoveBckService();
        if (mReceiverRegistered) {
            unregisterReceiver(downloadReceiver);
            mReceiverRegistered = false;
        }
        AppOnDestroy();
    }

    protected void actOnSaveInstanceState(Bundle instanceState) {
        log("actOnSaveInstanceState");
        AppOnSaveInstanceState();
    }

    /**
     * Implemented in the library that onCreate loads; calling one before System.loadLibrary throws
     * UnsatisfiedLinkError. BckTick runs on the tick thread.
     */
    public native void BckTick();
    public native void AddUserAccount(String name);

    public native void AppOnCreate();
    public native void AppOnStart();
    public native void AppOnRestart();
    public native void AppOnResume();

    public native void ToLogfile(String str);
    public native void KeyMenu();
    public native void KeyBack();
    public native void FileDownloadStatus(int status, int fileSize, int bytesDownloaded);
    public native void FileDownloadFinished(int exitstate);
    public native void FileDownloadUnzipStatus(int unzipStatus, int zippedsize, int unzippedsize, String unzippedFilename);
    public native void ProcessInputText(String text, int type);
    public native void SetDPI(float xdpi, float ydpi, int screenwidth, int screenheight);

    public native void AppOnPause();
    public native void AppOnStop();
    public native void AppOnDestroy();
    public native void AppOnSaveInstanceState();

    /**
     * Each setSystemUiVisibility call replaces the previous flags, so the second call decides the
     * final state. Any exception is ignored. The listeners in onCreate call this method to hide
     * the bars again after they change.
     */
    public void restoreTransparentBars()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // 770
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN); // 5894
            }
            catch (Exception ignored)
            {
            }
        }

    }

    /**
     * The order matters: the library is loaded before any native call, the view is created before
     * immersive mode and setContentView, and mDownloading is set before native creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Java: onCreate");

        Log.d(TAG, "Java: nativeLibraryDir: " + getApplicationInfo().nativeLibraryDir);

        super.onCreate(savedInstanceState);
        // Must come before getAccountNames, which calls native AddUserAccount.
        System.loadLibrary("ProjectY");

        getAccountNames();

        mView = new GL2View(getApplication());
        mView.setAct(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN); // 5894
            mView.isApplicationInImmersiveMode = true;

            View decorView = getWindow().getDecorView();

            // Re-apply the immersive flags whenever the system bars change
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            restoreTransparentBars();
                        }
                    });

            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    restoreTransparentBars();
                }
            });


        }


        setContentView(mView);


        Log.d(TAG, "Java: try FLAG_KEEP_SCREEN_ON");
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "Java: set FLAG_KEEP_SCREEN_ON done");



        // Also creates the addon directory that downloads and extraction write into.
        createAddonDirNoMedia();

        mDownloading = false;

        actOnCreate(savedInstanceState);
        // Acquires the multicast lock; only onDestroy on a finishing activity releases it.
        setupMulticast();

        printScreenInfo();
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
        actOnStart();
    }

    @Override
    protected void onRestart() {
        log("onRestart");
        super.onRestart();
        actOnRestart();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
        mView.onResume();
        actOnResume();
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();
        mView.onPause();
        actOnPause();
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
        actOnStop();
    }

    /**
     * When the activity is finishing, the multicast lock is released, the destroy path runs, and
     * System.exit(0) ends the process, so no native state carries over to the next launch. When it
     * is not finishing, only the destroy path runs and the lock stays held.
     */
    @Override
    protected void onDestroy() {
        log("onDestroy");
        log("onDestroy isFinishing "+isFinishing());
        if(isFinishing())
        {
            stopMulticast();
            super.onDestroy();
            actOnDestroy();
            System.exit(0);
        }
        else
        {
            super.onDestroy();
            actOnDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        actOnSaveInstanceState(outState);
    }

    /**
     * Only logs the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            log("landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            log("portrait");
        }
    }

    /**
     * Passes the default display's x and y density and its pixel width and height to native
     * SetDPI; nothing is logged.
     */
    void printScreenInfo()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        SetDPI(metrics.xdpi, metrics.ydpi, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True only when there is an active network and it reports connected; with no active network
     * it returns false.
     */
    public boolean  isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    WifiManager.MulticastLock mcLock;
    /**
     * A Wi-Fi multicast lock lets the device deliver multicast packets to this app while it is
     * held. Returns false without a lock when there is no Wi-Fi service.
     */
    public boolean setupMulticast(){
        Log.d(TAG, "Java: setupMulticast");
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifi != null){
            Log.d(TAG, "Java: createMulticastLock");
            mcLock = wifi.createMulticastLock("pyMCLock");
            mcLock.acquire();
            Log.d(TAG, "Java: createMulticastLock done");
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Checks isHeld because releasing a reference-counted lock that is not held throws.
     */
    public void stopMulticast() {
        Log.d(TAG, "Java: stopMulticast");
        if (mcLock != null) {
            if (mcLock.isHeld())
                mcLock.release();
        }
    }

    /**
     * Creates .nomedia files in ProjectY/addon and in ProjectY, which makes the media scanner skip
     * both folders. The first mkdirs also creates ProjectY. An IOException is only printed, and
     * files that already exist are left untouched.
     */
    public void createAddonDirNoMedia()
    {
        String nomediafilename = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/.nomedia";
        log("try to create nomedia file "+nomediafilename);
        File nomediafile = new File(nomediafilename);
        if(!nomediafile.exists())
        {
            log("nomediafile doesn't exist, create");
            try
            {
                nomediafile.getParentFile().mkdirs(); // create dir ProjectY/addon
                nomediafile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        nomediafilename = Environment.getExternalStorageDirectory().toString() + "/ProjectY/.nomedia";
        log("try to create nomedia file "+nomediafilename);
        nomediafile = new File(nomediafilename);
        if(!nomediafile.exists())
        {
            log("nomediafile doesn't exist, create");
            try {
                nomediafile.getParentFile().mkdirs(); // create dir ProjectY
                nomediafile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

}
