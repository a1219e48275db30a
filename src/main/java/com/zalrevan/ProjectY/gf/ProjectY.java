/*
 * Runs one activity that loads the native "ProjectY" library, shows a GL2View as its content and
 * forwards lifecycle steps, the back key, account names, screen metrics and dialog text to native
 * methods. InitFileDownload, CreateInputDialog, QueryFileDownloadStatus and QuitApp only post
 * messages to mHandler, so callers on any thread get the work done on the UI thread. A map archive
 * is fetched with DownloadManager; downloadReceiver catches its completion, unzips it into the
 * addon folder on external storage and reports unzip progress and a final status code to native.
 * While the activity is paused, a background thread calls BckTick every 250 ms, and a Wi-Fi
 * multicast lock is held from creation until a finishing destroy.
 */
package com.zalrevan.ProjectY.gf;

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
import android.widget.Toast;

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

    /**
     * Put into the subject and body of the crash and out-of-sync mail intents.
     */
    static final String VERSIONCODE = "71";

    // GLSurfaceView
    GL2View mView;

    // Interface to the accounts
    private AccountManager mAccountManager;

    // BackgroundThread
    BackgroundThread backgroundThread;

    // Multicast Lock for LAN
    WifiManager.MulticastLock mcLock;

    private static final String TAG = "ProjectY";

    static final int RC_REQUEST = 10001;

    // KeyEvent List
    static final int PY_KEYCODE_BACKSPACE = 1;
    /**
     * Command values passed as the second argument of ProcessInputText; the dialog's Ok button
     * sends PY_KEYCODE_ENTER.
     */
    static final int PY_KEYCODE_ENTER = 0;
    static final int PY_KEYCODE_CANCELKEYBOARD= 2;

    // Variables for Handler-Messages
    static final int MSG_QUIT = 2;
    /**
     * Message.what values read by mHandler; each one is posted by a single public method: QuitApp,
     * InitFileDownload, QueryFileDownloadStatus and CreateInputDialog.
     */
    static final int MSG_DOWNLOAD = 3;
    static final int MSG_DOWNLOADSTATUS = 4;
    static final int MSG_INPUTBOX= 5;

    //Init Variables for Notifications
    private int mNotifyID;

    /**
     * Assigned in DoFileDownload; the receiver and getFileDownloadStatus use it, so both need a
     * download to have been started first.
     */
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue for the newest download; the receiver ignores completions with other
     * ids, and status queries filter on it.
     */
    private long downloadReference;
    // True while downloadReceiver is registered, so it is registered once and released at destroy.
    private boolean mReceiverRegistered = false;
    Handler backgroundHandler;

    /**
     * Full path of the newest Map<id>.zip target, set in DoFileDownload and deleted by the
     * receiver after unzipping.
     */
    String mapfilename;

    // Draw Frame
    public static Lock drawFrameLock = new ReentrantLock();

    // True if the system is downloading a file
    private Boolean mDownloading;

    // Handles the messages posted to the UI thread
    // send a Message with mHandler.sendMessage(MESSAGE);
    private Handler mHandler = new Handler() {
        // The Handler was created with no Looper while the activity was being built, so it is
        // bound to the UI thread. Dialogs, download requests and finish() therefore run there,
        // whichever thread posted the message.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_QUIT:
                    log("Activity MSG_QUIT processing");
                    finish();
                    break;

                case MSG_DOWNLOAD:
                    log("Activity MSG_DOWNLOAD processing");

                    // InitFileDownload packs the URL into obj and the map id into arg1.
                    String URI = msg.obj.toString();
                    int mapID = msg.arg1;

                    DoFileDownload(URI, mapID);
                    break;

                case MSG_DOWNLOADSTATUS:
                    // Checked again because the completion broadcast can clear mDownloading after
                    // QueryFileDownloadStatus posted this message.
                    if(mDownloading)
                    {
                        log("Activity MSG_DOWNLOADSTATUS processing");
                        SendFileDownloadStatus();
                    }
                    else
                    {
                        log("Activity MSG_DOWNLOADSTATUS not processing, download already finished");
                    }
                    break;

                case MSG_INPUTBOX:
                    log("Activity MSG_INPUTBOX processing");
                    // obj is the two-element array built by CreateInputDialog: index 0 is the
                    // dialog message, index 1 the text placed in the field.
                    String[] texts=(String[]) msg.obj;
                    String text=texts[0];
                    String prefilltext=texts[1];
                    ShowInputDialog(text, prefilltext);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered without a Handler, so onReceive runs on the main thread and the whole unzip below
     * blocks the UI until it ends.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // -1 is the fallback when the extra is missing, so such an intent matches no enqueued
            // download.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            log("downloadReceiver::onReceive() event downloadReference" + downloadReference + " referenceId " + referenceId);

            // Completions of any other download, including one replaced by a newer enqueue, are
            // ignored here.
            if(downloadReference == referenceId)
            {
                String reasonText;

                int[] dlStatus = getFileDownloadStatus();

                log("downloadReceiver::onReceive() dlStatus[0]: " + dlStatus[0]);

                // 16 means the download finished
                if (dlStatus[0] != 16)
                {
                    // The text is only logged; native gets the raw code through
                    // FileDownloadFinished below. For example, a failure with
                    // ERROR_INSUFFICIENT_SPACE comes back from getFileDownloadStatus as 6 and logs
                    // "Insufficient space".
                    switch (dlStatus[0]) // Translate the status to friendlier text.
                    {
                        case -1:
                            reasonText = "dlStatus[0] == -1";
                            break;
                        case 0:
                            reasonText = "dlStatus[0] == 0";
                            break;
                        case 1:
                            reasonText = "Cannot resume download";
                            break;
                        case 2:
                            reasonText = "Network device not found";
                            break;
                        case 3:
                            reasonText = "Target file already exists";
                            break;
                        case 4:
                            reasonText = "Target file error";
                            break;
                        case 5:
                            reasonText = "HTTP data error";
                            break;
                        case 6:
                            reasonText = "Insufficient space";
                            break;
                        case 7:
                            reasonText = "Too many redirects";
                            break;
                        case 8:
                            reasonText = "Unhandled HTTP code";
                            break;
                        case 9:
                            reasonText = "Unknown error [9]";
                            break;
                        case 10:
                            reasonText = "Queued for WIFI";
                            break;
                        case 11:
                            reasonText = "Unknown error [11]";
                            break;
                        case 12:
                            reasonText = "Waiting for network";
                            break;
                        case 13:
                            reasonText = "Waiting to retry";
                            break;
                        case 14:
                            reasonText = "Download still pending";
                            break;
                        case 15:
                            reasonText = "Download still running";
                            break;
                        default:
                            reasonText = "Unknown error";
                            break;
                    }
                    // Any code other than 16 ends tracking, so QueryFileDownloadStatus stops
                    // posting status messages.
                    mDownloading = false;
                    log("downloadReceiver() 1 mDownloading = FALSE");
                    log("downloadReceiver() 1 Download failed, " + "Reason: " + reasonText);
                }
                else
                {
                    mDownloading = false;
                    log("downloadReceiver() 2 mDownloading = FALSE");
                    log("downloadReceiver() download finished, try unzip");

                    // Unzip the downloaded file
                    try
                    {
                        // Reads the file DownloadManager wrote; the AutoCloseInputStream wrapper
                        // closes the descriptor together with the stream.
                        ParcelFileDescriptor file = downloadManager.openDownloadedFile(downloadReference);

                        FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(file);
                        // This is the folder the archive was saved into, so extracted entries sit
                        // beside Map<id>.zip until it is deleted below. The trailing slash matters
                        // because UnzipDownload appends entry names directly to it.
                        String addonDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/";

                        log("downloadReceiver() extract to [" + addonDir + "]");

                        // Unzip to addonDir
                        if(!UnzipDownload(fis, addonDir))
                        {
                            log("downloadReceiver() unzip failed");
                        }
                        else
                        {
                            log("downloadReceiver() unzip complete");
                        }

                        // Close streams afterwards
                        fis.close();
                        file.close();

                        // Delete the download from the downloadmanager
                        log("downloadReceiver() Download delete");

                        // The archive is deleted even when the unzip failed, so another attempt
                        // needs a new download.
                        File mapfile = new File(mapfilename);
                        mapfile.delete();

                        // remove returns the number of downloads taken off DownloadManager's list;
                        // it is only logged.
                        int rem = downloadManager.remove(downloadReference);
                        log("downloadReceiver() Download deleted " + rem);
                    }
                    catch (FileNotFoundException e)
                    {
                        // An exception here skips the unzip or the cleanup, but
                        // FileDownloadFinished below still runs with the 16 read above.
                        log("downloadReceiver() FileNotFoundException " + e.toString());
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        log("downloadReceiver() IOException " + e.toString());
                        e.printStackTrace();
                    }
                }

                // Send message to native
                FileDownloadFinished(dlStatus[0]);

                log("downloadReceiver() done");
            }
        }
    };

    /**
     * Implemented in the library loaded in onCreate; calling any native method before
     * System.loadLibrary throws UnsatisfiedLinkError.
     */
    public native void KeyBack();

    public native void KeyMenu();

    /**
     * Called by BackgroundThread every 250 ms while the activity is paused.
     */
    public native void BckTick();

    /**
     * Fed once from printScreenInfo at the end of onCreate.
     */
    public native void SetDPI(float xdpi, float ydpi, int screenwidth, int screenheight);

    public native void AddUserAccount(String accountName);
    /**
     * Receives the field text with command 0 (PY_KEYCODE_ENTER) from the Ok button, or an empty
     * string with command 1 from Cancel.
     */
    public native void ProcessInputText(String text, int cmd);

    /**
     * Each one is called from the act* wrapper of the matching lifecycle step, after that step's
     * super call.
     */
    public native void AppOnCreate();
    public native void AppOnStart();
    public native void AppOnResume();
    public native void AppOnPause();
    public native void AppOnStop();
    public native void AppOnRestart();
    public native void AppOnSaveInstanceState();
    public native void AppOnDestroy();

    /**
     * Receives the {code, total bytes, downloaded bytes} triple built by getFileDownloadStatus.
     */
    public native void FileDownloadStatus(int downloadStatus, int TotalBytes, int CurrentBytes);
    /**
     * unzipStatus is 0 at start, 1 per entry or on failure, 2 when done; on failure TotalBytes is
     * -1 for file not found and -2 for other I/O errors, and entryString carries the error text.
     */
    public native void FileDownloadUnzipStatus(int unzipStatus, int TotalBytes, int CurrentBytes, String entryString);
    public native void FileDownloadFinished(int downloadStatus);

    /**
     * Every log() call goes through this, so log() works only after the library is loaded;
     * onCreate uses Log.d until then.
     */
    public native void ToLogfile(String text);

    // Show a notification with the given text
    public void CreateNotification(String bodyText) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("ProjectY")
                        .setAutoCancel(true)
                        .setContentText(bodyText);

        // When user taps the notification, start the App its self.
        Intent notificationIntent = new Intent(this,ProjectY.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call; a tap starts this activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Vibrate to inform the user
        builder.setVibrate(new long[]{1000,1000,1000});

        // Get the instance of the notification manager
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Send the notification
        // The nId allows you to update or remove the notification in the future
        notificationManager.notify(mNotifyID, builder.build());
    }

    // Remove the last notification
    public void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by mNotifyID, the id CreateNotification posts under, so a new notification
        // replaces the previous one and this call removes it.
        notificationManager.cancel(mNotifyID);
    }

    public void log(String logText) {
        // The prefix marks Java-side lines in the native log file.
        ToLogfile("Java: " + logText);
    }

    // Get the user Accounts
    private void getAccountNames() {
        mAccountManager=AccountManager.get(this);
        // Only these two account types reach native, Google accounts first; a name found under
        // both types is passed to AddUserAccount twice.
        Account[] accounts = mAccountManager.getAccountsByType("com.google");

        for (int index = 0; index < accounts.length; index++)
        {
            Log.d(TAG, "Java: User account found: " + accounts[index].name );
            AddUserAccount(accounts[index].name);
        }

        accounts = mAccountManager.getAccountsByType("com.amazon.pim.account.google");

        for (int index = 0; index < accounts.length; index++)
        {
            Log.d(TAG, "Java: Kindle user account found: " + accounts[index].name );
            AddUserAccount(accounts[index].name);
        }

    }

    // Hook the BACK KEY and pass it to native as action BACK
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        // Starts true so both listed keys report the event as consumed.
        boolean handled = true;

        log("onKeyUp " + keyCode);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The back key is passed to native and reported as handled.
                KeyBack();
                break;

            // The menu key is consumed without action
            case KeyEvent.KEYCODE_MENU:
                break;

            default:
                // Other keys return false without calling super.onKeyUp.
                handled = false;
                break;
        }

        return handled;
    }
    public void ShowToast(String text)
    {
        // Toasts must be shown on the UI thread; runOnUiThread runs the task at once when already
        // on it, or posts it otherwise.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(ProjectY.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void CreateInputDialog(String text, String prefilltext)
    {
        // Message.obtain takes a message from the system pool; handleMessage then opens the dialog
        // through ShowInputDialog on the UI thread.
        Message myMsg = Message.obtain();

        myMsg.what = MSG_INPUTBOX;
        myMsg.obj=new String[]{text, prefilltext};

        mHandler.sendMessage(myMsg);
    }

    public void ShowInputDialog(String text, String prefilltext)
    {
        // Reached from handleMessage, so the dialog is built on the UI thread.
        new MyAlertDialog(this, text, prefilltext).show();
    }

    public void QuitApp()
    {
        Message myMsg = Message.obtain();

        myMsg.what = MSG_QUIT;

        // finish() runs from the handler; the following onDestroy sees isFinishing() true and
        // exits the process.
        mHandler.sendMessage(myMsg);
    }


    /**
     * Runs on the UI thread via MSG_DOWNLOAD. Each call overwrites downloadReference and
     * mapfilename, so only the newest download is unzipped when it completes.
     */
    public void DoFileDownload(String URI, int mapID)
    {
        log("InitFileDownload() start");

        try
        {
            // Prepare download Broadcast Receiver, called when the download finished

            // The name of the action we're filtering for.
            log("InitFileDownload() set filter");

            // The receiver is registered with the first download only; onReceive filters by id, so
            // only the newest enqueued download is acted on.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registering the same receiver twice would need two unregisters; the flag keeps a
            // single registration for actOnDestroy to release.
            if (!mReceiverRegistered)
            {
                registerReceiver(downloadReceiver, filter);
                mReceiverRegistered = true;
            }

            // Get download service
            log("InitFileDownload() start the download process");
            // Fetched on every call; the receiver and status query use the instance stored here.
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            Uri Download_Uri = Uri.parse(URI);
            log("InitFileDownload() URI " + Download_Uri);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            log("InitFileDownload() Restrict the types");

            // Allow WiFi and mobile networks
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            request.setAllowedOverRoaming(true);

            request.setTitle("ProjectY Map " + mapID);
            request.setDescription("ProjectY Map " + mapID + " Download Desc");


            // With mapID 7 the target is <external storage>/ProjectY/addon/Map7.zip.
            mapfilename = Environment.getExternalStorageDirectory().toString() +
                                                    "/ProjectY/addon/Map" + mapID + ".zip";

            log("InitFileDownload() Save as " + mapfilename);

            File mapfile = new File(mapfilename);

            // A leftover archive from an earlier attempt is removed so the request writes to an
            // empty path.
            if(mapfile.exists())
            {
                log("InitFileDownload() Download exists, delete");
                mapfile.delete();
            }

            Uri mapuri = Uri.fromFile(mapfile);

            request.setDestinationUri(mapuri);
            log("InitFileDownload() Enqueue a new download");
            // enqueue returns at once; the result arrives later as a broadcast to
            // downloadReceiver.
            downloadReference = downloadManager.enqueue(request);

            // Set only after a successful enqueue; if any step above throws, the catch logs it and
            // mDownloading keeps its previous value.
            mDownloading = true;
            log("DoFileDownload() mDownloading = TRUE");

            log("InitFileDownload() done");
        }
        catch (Exception e)
        {
        log(e.getMessage());
        }
    }

    /**
     * Defers DoFileDownload to the UI thread through MSG_DOWNLOAD, so this can be called from any
     * thread.
     */
    public void InitFileDownload(String URI, int mapID)
    {
        Message myMsg = Message.obtain();

        myMsg.what = MSG_DOWNLOAD;
        myMsg.arg1=mapID;
        myMsg.obj = URI;

        mHandler.sendMessage(myMsg);
    }

    private void DeleteFile(String fileName)
    {
        // fileName is relative to the addon folder, so "Map7.zip" targets the archive
        // DoFileDownload saves for map 7; a missing file is ignored.
        String addonDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/";

        log("DeleteFile() try delete " + addonDir + fileName);

        File file = new File(addonDir + fileName);

        if(file.exists())
        {
            log("DeleteFile() file.exists, delete");
            file.delete();
        }
    }

    // Unzip status to native: 0 start, 1 running or failed, 2 finished
    private boolean UnzipDownload(FileInputStream in, String outputDir)
    {
        log("UnzipDownload() unzip to " + outputDir);

        // totalsize is the archive length from available(), and curByte sums the compressed sizes
        // of entries handled so far, so both progress values count archive bytes.
        int totalsize = 0;
        int curByte = 0;

        String entryName="";

        // Reports the start with zero sizes before anything is read.
        FileDownloadUnzipStatus(0, 0, 0,entryName);

        try {
            // Current size of in bytes
            totalsize=in.available();
        }
        catch (IOException e)
        {
            // If available() fails, status 1 with total -2 reports it and nothing is extracted.
            String errmsg = "Unzip: IOException " + e.toString();
            FileDownloadUnzipStatus(1, -2, 0,errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();

            return false;
        }

        // open the stream; it is closed when the unzip ends, also on an error
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(in)))
        {
            ZipEntry zipEntry = null;

            // Canonical form resolves ".." and links; the trailing separator stops a sibling
            // folder such as ".../addonX" from passing the prefix test below.
            String outputDirPath = new File(outputDir).getCanonicalPath() + File.separator;

            while ((zipEntry = zipIn.getNextEntry()) != null )
            {
                entryName = zipEntry.getName();
                log("UnzipDownload() try " + entryName);
                // Status goes out before the entry is written, so curByte lags one entry: with
                // compressed sizes 100 and 200 the reports carry 0 and 100, and the total of 300
                // is never sent.
                FileDownloadUnzipStatus(1, totalsize, curByte,entryName);

                // outputDir must end in a separator for this concatenation to land inside it.
                File file = new File(outputDir+entryName);

                // Skip entries that would end up outside the output directory
                if (!file.getCanonicalPath().startsWith(outputDirPath))
                {
                    // An entry such as "../x" resolves outside the output folder and is skipped
                    // with only a log line.
                    log("UnzipDownload() skip " + entryName);
                    continue;
                }

                // An existing file is replaced; if the delete fails, as for a non-empty folder,
                // the check below is false and the entry is left as it is.
                if(file.exists())
                {
                    log("UnzipDownload() file.exists, delete");
                    file.delete();
                }

                if(!file.exists())
                {
                    // Folder entries create the path and add nothing to curByte.
                    if (zipEntry.isDirectory())
                    {
                        // If the entry is a directory, make the directory.
                        file.mkdirs();
                        continue;
                    }

                    // Compressed file size, not decompressed
                    curByte = curByte + (int)zipEntry.getCompressedSize();

                    // Make a byte array for buffering
                    byte[] buffer = new byte[256*1024];

                    // Write the entry to the file; the file is closed also when a read or write fails
                    FileOutputStream unzippedfile = new FileOutputStream(file);
                    // The stream's buffer matches the 256 KiB read buffer; each read loop ends at
                    // -1, which marks the end of the current entry, not of the archive.
                    try (BufferedOutputStream bufferOut = new BufferedOutputStream(unzippedfile, buffer.length))
                    {
                        int count;

                        // Read bytes as long we are not at -1 and write to buffer
                        while ((count = zipIn.read(buffer,0,buffer.length)) != -1)
                        {
                            bufferOut.write(buffer, 0, count);
                        }

                        // Write all from buffer to file; the try closes it
                        bufferOut.flush();
                    }
                }
            }

            // Close zip stream
            zipIn.close();

            // Status 2 with zero sizes marks a finished unzip.
            FileDownloadUnzipStatus(2, 0, 0,"");

            return true;
        }
        catch (FileNotFoundException e)
        {
            // entryName is the entry being handled, or empty when the failure came before the
            // first entry was read.
            String errmsg = entryName + " : FileNotFoundException " + e.toString();
            // Total -1 marks a missing file; the IOException branch below uses -2.
            FileDownloadUnzipStatus(1, -1, 0,errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();

            return false;
        }
        catch (IOException e)
        {
            String errmsg = entryName + " : IOException " + e.toString();
            FileDownloadUnzipStatus(1, -2, 0,errmsg);
            log("UnzipDownload() " + errmsg);
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Posts a status request only while a download is tracked, so native calls after completion do
     * nothing.
     */
    public void QueryFileDownloadStatus()
    {
        log("QueryFileDownloadStatus() ");

    // Only do it if we are really downloading
        if(mDownloading)
    {
        log("QueryFileDownloadStatus() mDownloading == TRUE, query");
        Message myMsg = Message.obtain();

        myMsg.what = MSG_DOWNLOADSTATUS;

        mHandler.sendMessage(myMsg);
    }
    }

    public void OpenURL(String url) {
        log("OpenURL() open url " + url);

        // Any app that handles ACTION_VIEW for the URI may open it; startActivity throws
        // ActivityNotFoundException when none does.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        log("OpenURL() open intent prepared");

        startActivity(intent);

        log("OpenURL() open intent called");
    }

    public void SendMailOOS(String logFileName)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@projecty.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ProjectY rev " + VERSIONCODE + " OOS Report");

        ArrayList<String> extra_text = new ArrayList<>();
        extra_text.add("ProjectY went out of sync!\n\nWrite something about what you just did when it went out of sync here if you like:\n\n\n-----------------------------\nProjectY Version: " + VERSIONCODE);

        intent.putStringArrayListExtra(android.content.Intent.EXTRA_TEXT, extra_text);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("file://" + logFileName)); // add logfile as attachment

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(intent, "Oh no!!! ProjectY went out of sync!!!\nPlease eMail an OOS report..."));
    }

    public void SendMail(String dumpFileName, String logFileName, String saveFileName)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@projecty.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ProjectY rev " + VERSIONCODE + " Crash Report");

        ArrayList<String> extra_text = new ArrayList<>();
        extra_text.add("ProjectY crashed!\n\nWrite some crash description here if you like:\n\n\n-----------------------------\nProjectY Version: " + VERSIONCODE);

        intent.putStringArrayListExtra(android.content.Intent.EXTRA_TEXT, extra_text);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("file://" + dumpFileName)); // add dumpfile as attachment
        uris.add(Uri.parse("file://" + logFileName)); // add logfile as attachment

        // The caller passes "none" when there is no save file; a null saveFileName makes equals
        // throw NullPointerException.
        if (!saveFileName.equals("none"))
        {
            uris.add(Uri.parse("file://" + saveFileName)); // add savefile as attachment
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(intent, "Oh no!!! ProjectY crashed!!!\nPlease eMail a crash report..."));
    }

    // Get the DownloadStatus and return {status code, total bytes, downloaded bytes}
    private int[] getFileDownloadStatus()
    {
        log("getFileDownloadStatus called");
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        // Only the row of the newest download is queried.
        myDownloadQuery.setFilterById(downloadReference);

        Cursor cursor = downloadManager.query(myDownloadQuery);

        // -1 remains the result when no row matches downloadReference, such as after the receiver
        // removed it, or when a status or reason has no mapping below.
        int returnvalue=-1;
        int fileSize = 0;
        int bytesDL = 0;

        if (cursor!=null && cursor.moveToFirst())
        {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);
            int fileSizeIdx =
                    cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            fileSize = cursor.getInt(fileSizeIdx);
            int bytesDLIdx =
                    cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            bytesDL = cursor.getInt(bytesDLIdx);

            // Codes: failed gives 1 to 9 by reason, paused gives 10 to 13, pending 14, running 15,
            // successful 16. A download paused while waiting for a network gives 12.
            switch (status)
            {
                case DownloadManager.STATUS_FAILED:
                {

                    switch (reason)
                    {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                        {

                            returnvalue = 1;
                        }
                        break;

                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        {

                            returnvalue = 2;
                        }

                        break;

                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        {

                            returnvalue = 3;
                        }

                        break;

                        case DownloadManager.ERROR_FILE_ERROR:
                        {

                            returnvalue = 4;
                        }

                        break;

                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        {

                            returnvalue = 5;
                        }

                        break;

                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        {

                            returnvalue = 6;
                        }

                        break;

                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        {

                            returnvalue = 7;
                        }

                        break;

                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        {

                            returnvalue = 8;
                        }

                        break;

                        case DownloadManager.ERROR_UNKNOWN:
                        {

                            returnvalue = 9;
                        }

                        break;


                    default:
                        break;

                    }

                }
                break;

                case DownloadManager.STATUS_PAUSED:
                {
                    // Paused reasons are not in numeric order: PAUSED_UNKNOWN maps to 11, between
                    // queued-for-Wi-Fi (10) and waiting-for-network (12).
                    switch (reason) {

                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        {
                            returnvalue = 10;
                        }

                        break;

                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        {

                            returnvalue = 12;
                        }

                        break;

                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        {

                            returnvalue = 13;
                        }

                        break;

                        case DownloadManager.PAUSED_UNKNOWN:
                        {

                            returnvalue = 11;
                        }

                        break;
                    }
                }
                break;

                case DownloadManager.STATUS_PENDING:
                {

                    returnvalue = 14;
                }

                break;

                case DownloadManager.STATUS_RUNNING:
                {

                    returnvalue = 15;
                }

                break;

                case DownloadManager.STATUS_SUCCESSFUL:
                {

                    returnvalue = 16;
                }

                break;
            }
        }
        else
        {
            log("getFileDownloadStatus !(cursor!=null && cursor.moveToFirst())");
        }

        // Closed on both paths, including when the cursor had no rows.
        if (cursor != null)
        {
            cursor.close();
        }

        log("getFileDownloadStatus returnvalue " + returnvalue);
        return new int[] {returnvalue, fileSize, bytesDL};
    }

    // Get the Status from method above and send it to native
    public void SendFileDownloadStatus()
    {
        log("SendFileDownloadStatus called");
        // Native always receives all three values, even when the code is -1 and the sizes are 0.
        int[] dlStatus = getFileDownloadStatus();
        FileDownloadStatus(dlStatus[0], dlStatus[1], dlStatus[2]);
    }


    /**
     * Each act* wrapper logs the step and forwards it to the matching native AppOn* method;
     * resume, pause and destroy also manage the background thread.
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

    protected void actOnResume() {
        log("actOnResume");

        // The background ticker stops before native resumes, so BckTick and normal operation do
        // not overlap.
        RemoveBckService();

        AppOnResume();
    }

    protected void actOnPause() {
        log("actOnPause");

        // The ticker starts before native is told of the pause.
        CreateBckService();

        AppOnPause();
    }

    protected void actOnStop() {
        log("actOnStop");

        AppOnStop();
    }

    protected void actOnDestroy() {
        log("actOnDestroy");

        RemoveBckService();

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards it.
        if (mReceiverRegistered)
        {
            unregisterReceiver(downloadReceiver);
            mReceiverRegistered = false;
        }

        AppOnDestroy();
    }

    protected void actOnSaveInstanceState(Bundle outState) {
        log("actOnSaveInstanceState");

        AppOnSaveInstanceState();
    }


    /**
     * Re-applies immersive full-screen flags; the listeners in onCreate call it whenever the bars
     * reappear or the decor view's focus changes. Exceptions are swallowed so a failure only
     * leaves the bars shown.
     */
    public void restoreTransparentBars()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hides navigation bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hides status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Log.d rather than log(), because the native library that log() needs is not loaded yet.
        Log.d(TAG, "Java: onCreate");
        Log.d(TAG, "Java: nativeLibraryDir: " + getApplicationInfo().nativeLibraryDir);

        super.onCreate(savedInstanceState);

        // Must come before getAccountNames and any log() call, all of which call native methods.
        System.loadLibrary("ProjectY");

        getAccountNames();

        mView = new GL2View(getApplication());
        mView.setAct(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hides navigation bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // Hides status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            // Tells the view that immersive flags were applied; only set on API levels where they
            // exist.
            mView.isApplicationInImmersiveMode = true;

            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility)
                        {
                            restoreTransparentBars(); // show again if appropriate
                        }
                    });

            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean b)
                {
                    restoreTransparentBars();
                }
            });
        }

        setContentView(mView);

        Log.d(TAG, "Java: try FLAG_KEEP_SCREEN_ON");

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(TAG, "Java: set FLAG_KEEP_SCREEN_ON done");

        // Create .nomedia files so media scanners skip the ProjectY directories
        createAddonDirNoMedia();

        // mDownloading is a Boolean that the status checks unbox, so it has to be set before any
        // download message arrives.
        mDownloading = false;

        // Native AppOnCreate runs only after the view, accounts and media folders are set up.
        actOnCreate(savedInstanceState);

        // The return value is ignored; without a Wi-Fi service, mcLock stays null and
        // stopMulticast skips it.
        setupMulticast();


        // Sends density and pixel size to native once; orientation changes do not resend them.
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

        // The view resumes before native AppOnResume, and on pause it is paused before AppOnPause.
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

    @Override
    protected void onDestroy() {
        log("onDestroy");
        log("onDestroy isFinishing " + isFinishing());

        // isFinishing is true after finish() or when the user leaves for good, and false when the
        // system destroys the activity to recreate it.
        if(isFinishing())
        {
            // Release the MulticastLock
            stopMulticast();

            // System.exit ends the process after native cleanup, so the next launch loads the
            // library and static state from scratch.
            super.onDestroy();

            actOnDestroy();

            // Close the app
            System.exit(0);
        }
        else
        {
            super.onDestroy();

            actOnDestroy();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        log("onSaveInstanceState");

        super.onSaveInstanceState(savedInstanceState);

        actOnSaveInstanceState(savedInstanceState);
    }

    // Called if Landscape or Portrait changed
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only logs; no layout or native state changes here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            log("landscape");
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            log("portrait");
        }
    }

    void printScreenInfo()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // xdpi and ydpi are physical dots per inch; width and height are in pixels for the current
        // orientation.
        SetDPI(metrics.xdpi,metrics.ydpi,metrics.widthPixels,metrics.heightPixels);
    }

    public boolean isOnline()
    {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }


    // Setup and acquire the Multicastlock, return false on failure
    public boolean setupMulticast()
    {
        boolean retval=false;

        Log.d(TAG, "Java: setupMulticast");

        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (wifi != null)
        {
            Log.d(TAG, "Java: createMulticastLock");
            mcLock = wifi.createMulticastLock("pyMCLock");
            // While held, Wi-Fi passes multicast packets to the app; it is released only in a
            // finishing onDestroy.
            mcLock.acquire();
            Log.d(TAG, "Java: createMulticastLock done");
            retval=true;
        }

        return retval;
    }

    // Stop the Mulicastlock
    public void stopMulticast()
    {
        Log.d(TAG, "Java: stopMulticast");
        // mcLock is null when no Wi-Fi service was found in setupMulticast.
        if(mcLock != null && mcLock.isHeld())
        {
            mcLock.release();
        }
    }

    // Create a .nomedia file to prevent scanning the directory
    public void createAddonDirNoMedia()
    {

        // Creating this file also makes the addon folder that downloads and unzips write into.
        String nomediafilename = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon/.nomedia";

        log("try to create nomedia file " + nomediafilename);

        File nomediafile = new File(nomediafilename);

        if(!nomediafile.exists())
        {
            log("nomediafile doesn't exist, create");
            try
            {
                // mkdirs creates ProjectY and ProjectY/addon when missing; an IOException is only
                // printed.
                nomediafile.getParentFile().mkdirs();
                nomediafile.createNewFile();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        nomediafilename = Environment.getExternalStorageDirectory().toString() + "/ProjectY/.nomedia";

        log("try to create nomedia file " + nomediafilename);

        // The ProjectY folder already exists from the step above, so this usually only adds the
        // file.
        nomediafile = new File(nomediafilename);

        if(!nomediafile.exists())
        {
            log("nomediafile doesn't exist, create");
            try
            {
                nomediafile.getParentFile().mkdirs();
                nomediafile.createNewFile();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared as an inner class so it can call the activity's log, ProcessInputText and
     * getSystemService.
     */
    public class MyAlertDialog extends AlertDialog {
        public MyAlertDialog(final Context context, String text, String prefilltext) {
            super(context, R.style.myBackgroundStyle);
            setTitle("ProjectY");
            setMessage(text);

            final EditText input= new EditText(context);
            setView(input);
            input.setImeActionLabel("Ok", KeyEvent.KEYCODE_ENTER);
            input.setSingleLine();
            // The text is set before the length filter is added, so a prefill longer than 250
            // characters stays in full; only later edits are capped.
            input.setText(prefilltext);

            int maxLength=250;

            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength) });

            // Show or hide the keyboard with the focus
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        log("hasFocus");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                    else
                    {
                        log("lostFocus");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            });

            setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel reports an empty string with command 1; both buttons also close the
                    // dialog.
                    ProcessInputText("", 1);
                }
            });

            setButton(BUTTON_POSITIVE, "Ok", new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Text is read when Ok is pressed; the single-line field holds at most 250
                    // characters typed after the prefill.
                    String value = input.getText().toString();

                    ProcessInputText(value, PY_KEYCODE_ENTER);
                }
            });

            // open the keyboard straight away
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms after the dialog is built, after show() has been called, then
                    // focuses the field and opens the keyboard.
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, 0);

                }
            }, 100);
        }
    }

    /**
     * Ticks native code every 250 ms while running is true; CreateBckService and RemoveBckService
     * start and stop it.
     */
    public class BackgroundThread extends Thread {

        static final String ACTION = "BckServiceAction";

        /**
         * Read by this thread and written by the UI thread, so it is volatile.
         */
        volatile boolean running = false;

        /**
         * Set to true before start() and to false by RemoveBckService before it joins.
         */
        void setRunning(boolean b) {
            running = b;
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        @Override
        public void run() {

            // The sleep comes before each tick, so the first BckTick is 250 ms after start, and
            // one more tick can follow the flag going false. An interrupt only prints and does not
            // end the loop.
            while (running) {
                try {
                    sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace ();
                }

                BckTick();

            }
        }
    }

    public void CreateBckService() {

        log("CreateBckService");

        // Any running thread is stopped first, so at most one ticker exists.
        RemoveBckService();

        backgroundThread = new BackgroundThread();

        backgroundThread.setRunning(true);
        backgroundThread.start();

        log("CreateBckService done");
    }

    /**
     * Stops and joins the ticker on the calling thread, which blocks up to one 250 ms sleep plus a
     * final BckTick.
     */
    public void RemoveBckService() {
        log("RemoveBckService");
        if(backgroundThread!=null)
        {

            backgroundThread.setRunning(false);

            boolean retry = true;
            // join is retried after an interrupt; backgroundThread is cleared only once the thread
            // has ended.
            while (retry)
            {

                try
                {
                    backgroundThread.join();
                    retry = false;
                    backgroundThread = null;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace ();
                }

            }

            log("RemoveBckService done");
        }
    }

}
