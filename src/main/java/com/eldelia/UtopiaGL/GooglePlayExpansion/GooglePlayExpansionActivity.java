/*
 * Holds back the game's GL setup until a main expansion (OBB) file is usable. At pre-init the file
 * in the OBB directory must match the size the native layer reports and must open as a zip; it is
 * then registered with the native layer as an embedded zip. If that fails, a download screen
 * appears and a license check runs; the license policy supplies the expansion file's name, size
 * and URL. A background AsyncTask streams the file and appends to any partial copy with an HTTP
 * Range request. Every outcome handler (complete, failed, paused, cancelled) clears the shared
 * static _downloadTask and unregisters the Data Saver receiver, and the buttons lead back into
 * downloadFile or launchExpansionDownload.
 */
package com.eldelia.UtopiaGL.GooglePlayExpansion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eldelia.UtopiaGL.DeviceUtils;
import com.eldelia.UtopiaGL.GooglePlay.Utils.AESObfuscator;
import com.eldelia.UtopiaGL.GooglePlay.Utils.LicenseChecker;
import com.eldelia.UtopiaGL.GooglePlay.Utils.LicenseCheckerCallback;
import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheck;
import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheckFailureActivity;
import com.eldelia.UtopiaGL.GooglePlayExpansion.Utils.APKExpansionPolicy;
import com.eldelia.UtopiaGL.JNILib;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Subclasses inherit the whole download flow; PreInitAndSetupGLView is overridden so SetUpGLView
 * runs only after the expansion file loads.
 */
public abstract class GooglePlayExpansionActivity extends UtopiaActivity {

    /**
     * The view fields stay null until launchExpansionDownload inflates the download layout, which
     * is why every UI update checks them for null first.
     */
    private ToggleButton _pauseResumeButton = null;
    private Button _cancelButton = null;
    private Button _retryButton = null;
    private ProgressBar _progressBar = null;
    private TextView _statusTextView = null;
    private TextView _mobileDataTextView = null;

    /**
     * Lets a download start on a network other than Wi-Fi. Any press of the pause/resume toggle
     * sets it, and cancel clears it.
     */
    private boolean _cellDownloadsEnabled = false;
    /**
     * Tells onCancelled whether cancel(true) means cancel, which deletes the partial file, or
     * pause, which keeps it. Only a retry with a known URL resets it.
     */
    private boolean _downloadCancelled = false;

    /**
     * Stays empty until the license policy supplies a URL; pause/resume and retry reuse it only
     * when it is non-empty.
     */
    private String _expansionSourceURL = "";
    /**
     * Set when the transfer throws SocketException, so onPostExecute treats the failure as a pause
     * and keeps the partial file. Each call to downloadFile that finds a connection clears it.
     */
    private boolean _networkInterrupted = false;

    /**
     * True when the policy's file name or size disagrees with what the native layer expects; retry
     * then reruns the whole license check instead of reusing the stored URL.
     */
    private boolean _failedToFindResources = false;

    /**
     * Null means not registered, so register and unregister can each be called repeatedly without
     * harm.
     */
    private DataSaverStatusReceiver _dataSaverStatusReceiver = null;

    /**
     * True while a storage permission prompt is open; launchExpansionDownload returns at once
     * until onRequestPermissionsResult clears it.
     */
    private boolean _permissionRequestInProgress = false;
    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_ID_OBB = 5489;

    /**
     * The task is static, so it is shared by every instance of this activity. A non-null value
     * blocks a second download from starting; onDestroy cancels the task and lets go of it, so a
     * recreated instance can start its own.
     */
    private static DownloadTask _downloadTask = null;

    @Override
    protected void onPause() {
        // On API 24+, if the network is metered and Data Saver restricts background data, any
        // running download is cancelled. With _downloadCancelled false this counts as a pause, so
        // the partial file stays for a later Range resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr.isActiveNetworkMetered() && connMgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
            {
                cancelDownloadTask();
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled before the reference is dropped. Its callbacks compare
        // _downloadTask with themselves, so once it is null they return without touching this
        // destroyed instance.
        cancelDownloadTask();
        _downloadTask = null;
        unregisterDataSaverStatusReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
    }

    /**
     * Requires an exact length match, so a partial download or a file of another size fails. A
     * missing file fails through exists().
     */
    protected boolean ExpansionFileExists( String expansionFilePath, long expansionFileLength )
    {
        File expansionFile = new File(expansionFilePath);
        return expansionFile != null &&  expansionFile.exists() && expansionFile.length() == expansionFileLength;
    }

    @Override
    public void PreInitAndSetupGLView()
    {
        // Hands control to PreInitUtopia, which calls SetUpGLView itself only when the expansion
        // file is usable.
        PreInitUtopia();
    }

    @Override
    protected void PreInitUtopia()
    {
        super.PreInitUtopia();


        // Use the expansion file if it is already present with the expected
        // size and loads correctly, otherwise download it again.
        if ((ExpansionFileExists( GetAPKExpansionPath(), JNILib.utopiaGetGoogleOBBSize() ) && loadExpansionFile() ) )
        {
            SetUpGLView();
        }
        else
        {
            logError("PreInitUtopia - Failed to load downloaded resource, re-trying download.");
            // launchExpansionDownload clears the OBB directory first, so a wrong-size file left
            // here is removed before the new fetch.
            launchExpansionDownload();
        }

    }

    private String GetAPKExpansionPath()
    {
        // getObbDir is the app's own OBB directory, the same place ClearOBBDirectory empties.
        return (getObbDir() + "/" + GetAPKExpansionName());
    }

    private String GetAPKExpansionName()
    {
        // For example, version 12 of package com.example.game gives main.12.com.example.game.obb.
        // The allow callback compares this name with the one the license policy reports.
        return ("main." + JNILib.utopiaGetGoogleOBBVersion() + "." + getPackageName() + ".obb");
    }

    private boolean loadExpansionFile()
    {
        String filePath = GetAPKExpansionPath();

        // The descriptor's offset and length are what the native layer receives. The length must
        // equal the expected OBB size, or nothing is registered and false is returned.
        EmbeddedFileDescriptor descriptor = new EmbeddedFileDescriptor().invoke(filePath);

        if(JNILib.utopiaGetGoogleOBBSize() == descriptor.getLength())
        {
            try {
                // isEncrypted reads the zip headers, so a corrupt or non-zip file throws
                // ZipException here and the method ends by returning false.
                ZipFile obbZipFile = new ZipFile( filePath );
                // Registration happens only after the zip opens, and it passes along whether the
                // archive is encrypted.
                JNILib.utopiaPreInitAddEmbeddedZipFilePath(filePath, descriptor.getOffset(), descriptor.getLength(), obbZipFile.isEncrypted());
                return true;
            } catch (ZipException e) {
                if(UtopiaActivity.isDebugBuild()) e.printStackTrace();

                // On API 23+ without write-storage permission, a zip error leads to a permission
                // request instead; the result handler loads the file again.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    if (ContextCompat.checkSelfPermission(thiz,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The request is posted to the handler rather than made inline. The flag
                        // is set first, so launchExpansionDownload (called right after this
                        // returns false) waits for the answer.
                        _permissionRequestInProgress = true;
                        _handler.post(new Runnable()
                        {

                            @Override
                            public void run() {
                                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_ID_OBB);
                            }

                        });

                    }

                }
            }

        }

        // Reached on a size mismatch or a zip error. Callers then delete the file and download it
        // again, unless a permission request is pending.
        return false;

    }

    private void deleteExpansionFile()
    {
        File obbFile = new File(GetAPKExpansionPath());

        DeviceUtils.DeleteFile( obbFile );
    }

    private void ClearOBBDirectory()
    {
        File obbDirectory = getObbDir();

        // listFiles returns null when the directory can't be read, so that case is checked before
        // the loop.
        if( obbDirectory != null && obbDirectory.isDirectory() && obbDirectory.listFiles() != null)
        {
            for( File file : obbDirectory.listFiles() )
            {
                DeviceUtils.DeleteFile(file);
            }
        }
    }

    protected void ClearCachedContent()
    {
        // Deletes the Extracted folder under the app's files directory; it runs before every fresh
        // download, alongside ClearOBBDirectory.
        String assetsExtractLocation = getFilesDir() + "/Extracted/";
        DeviceUtils.DeleteFile(new File(assetsExtractLocation));
    }

    private void launchExpansionDownload()
    {
        // While a permission prompt is open this does nothing; onRequestPermissionsResult
        // re-enters the flow afterwards.
        if( _permissionRequestInProgress ) return;

        // Every file in the OBB directory goes, including any partial download, so a fresh launch
        // never resumes. Only pause/resume and retry, which call downloadFile directly, keep a
        // partial file.
        ClearOBBDirectory();

        ClearCachedContent();

        // The policy is built from the license salt, the package name and this install's ID, and
        // reset before the check. The allow callback reads the name, size and URL of expansion
        // file 0 from it.
        final APKExpansionPolicy expansionPolicy = new APKExpansionPolicy(this, new AESObfuscator( UtopiaLicenseCheck.getSALT(), getPackageName(), DeviceUtils.GetInstallationID( getApplicationContext() ) ) );
        expansionPolicy.resetPolicy();

        // Inflating the download layout here replaces the content view; the findViewById lookups
        // below depend on it having run.
        setContentView(R.layout.expansion_layout);

        _pauseResumeButton = (ToggleButton)findViewById(R.id.pause_resume_button);
        _cancelButton = (Button)findViewById(R.id.cancel_button);
        _retryButton = (Button)findViewById(R.id.retry_button);
        _statusTextView = (TextView)findViewById(R.id.status_message_textview);
        _mobileDataTextView = (TextView)findViewById(R.id.mobiledata_message_textview);

        _progressBar = (ProgressBar)findViewById(R.id.download_progress_bar);

        if( _progressBar != null ) _progressBar.setProgress( 0 );

        // The license result arrives through one of three callbacks; UI changes made inside them
        // go through runOnUiThread.
        LicenseChecker checker = new LicenseChecker( this, expansionPolicy, JNILib.utopiaGetGooglePublicKey() );
        checker.checkAccess(new LicenseCheckerCallback()
        {
            @Override
            public void allow()
            {
                // Free space is compared with the size the policy reports for file 0. With 500 MB
                // free and a 600 MB file, the storage-full state is shown with only Retry visible.
                if( DeviceUtils.GetFreeSpaceInBytes() < expansionPolicy.getExpansionFileSize( 0 ) )
                {
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Set the appropriate error state in the UI
                            if( _statusTextView != null ) _statusTextView.setText( R.string.state_failed_sdcard_full );

                            if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                            if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                            if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );
                        }
                    });
                }
                else
                {
                    // A name mismatch alone fails; a size mismatch fails only if the policy also
                    // gives a URL. Native expects 1000, policy says 1200 with a URL: failed. The
                    // same with a null URL: not failed, and downloadFile then reports an invalid
                    // URL.
                    _failedToFindResources = !GetAPKExpansionName().equals(expansionPolicy.getExpansionFileName( 0 )) ||
                            (JNILib.utopiaGetGoogleOBBSize() != expansionPolicy.getExpansionFileSize( 0 ) &&  expansionPolicy.getExpansionURL( 0 ) != null);

                    if(_failedToFindResources)
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                if( _statusTextView != null ) _statusTextView.setText( R.string.state_failed_fetching_url );

                                if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                                if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                                if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );

                            }

                        });
                    }
                    else
                    {
                        // Kept so that pause/resume and retry can call downloadFile again without
                        // a new license check.
                        _expansionSourceURL = expansionPolicy.getExpansionURL( 0 );

                        downloadFile( _expansionSourceURL, GetAPKExpansionPath() );
                    }


                }
            }

            @Override
            public void dontAllow(int reason)
            {
                launchMessageActivity( false, reason );
            }

            @Override
            public void applicationError(int errorCode)
            {
                launchMessageActivity( true, errorCode );
            }

            // Passes the reason code to the failure screen and finishes this activity, so no
            // download is attempted.
            private void launchMessageActivity( boolean applicationError, int errorCode )
            {
                Intent licenseCheckFailureIntent = new Intent( GooglePlayExpansionActivity.this, UtopiaLicenseCheckFailureActivity.class );
                licenseCheckFailureIntent.putExtra( "application_error", applicationError );
                licenseCheckFailureIntent.putExtra( "response_code", errorCode );
                startActivity( licenseCheckFailureIntent );
                finish();
            }
        });

    }

    private void downloadFile( String expansionURL, String filePath )
    {
        // Initialize to receive connectivity status
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // isConnectedOrConnecting also accepts a network that is still coming up.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if( isConnected )
        {
            // Connected so can check type
            _networkInterrupted = false;

            // Wi-Fi downloads start at once; any other network needs _cellDownloadsEnabled, which
            // only the pause/resume toggle sets.
            if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI || _cellDownloadsEnabled )
            {
                // A live task blocks a second one; only the task's own outcome handlers or
                // onDestroy clear it.
                if( _downloadTask == null )
                {
                    if( expansionURL != null && expansionURL.length() > 0 )
                    {
                        // The receiver stays registered for the task's lifetime; each outcome
                        // handler unregisters it.
                        registerDataSaverStatusReceiver();

                        _downloadTask = new DownloadTask();
                        // Arguments are the URL, then the destination path; doInBackground rejects
                        // any other count.
                        _downloadTask.execute(expansionURL, filePath);
                    }
                    else
                    {
                        logError("downloadFile - invalid source URL.");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if( _statusTextView != null ) _statusTextView.setText( R.string.state_failed_fetching_url );

                                if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                                if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                                if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );
                            }
                        });
                    }

                }
                else
                {
                    logError("downloadFile - Tried to init new download task when one already exists.");
                }


            }
            else if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connMgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) )
            {
                // Confirm before downloading.

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Mobile data or Data Saver: show the paused state with the mobile-data
                        // notice and the toggle checked. Unchecking the toggle enables cell
                        // downloads and starts the transfer.
                        if( _statusTextView != null ) _statusTextView.setText( R.string.state_paused_wifi_unavailable );

                        if( _mobileDataTextView != null ) _mobileDataTextView.setVisibility( View.VISIBLE );
                        if( _pauseResumeButton != null ) _pauseResumeButton.setChecked( true );
                    }
                });

            }
            else
            {
                // Any other network type with no opt-in gets the same state as having no
                // connection.
                displayNetworkUnavailableUI();
            }
        }
        else
        {
            // No connection we can call a stop
            displayNetworkUnavailableUI();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Download UI state methods
    //////////////////////////////////////////////////////////////////////////////

    private void displayDownloadingUI()
    {
        // Called from doInBackground on the worker thread, so the view changes are posted to the
        // UI thread.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( _mobileDataTextView != null ) _mobileDataTextView.setVisibility( View.GONE );
                if( _cancelButton != null ) _cancelButton.setVisibility( View.VISIBLE );
                if( _retryButton != null ) _retryButton.setVisibility( View.GONE );

                if( _pauseResumeButton != null )
                {
                    _pauseResumeButton.setVisibility( View.VISIBLE );
                    _pauseResumeButton.setChecked( false );
                }

                if( _statusTextView != null ) _statusTextView.setText( R.string.state_downloading );
            }
        });

    }

    private void displayNetworkUnavailableUI()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _statusTextView != null ) _statusTextView.setText( R.string.state_paused_network_unavailable );

                if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );
            }
        });
    }

    /**
     * Unlike a pause, a failure deletes the partial file, so the next attempt starts from byte
     * zero.
     */
    private void onDownloadFailed()
    {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );
                if( _statusTextView != null ) _statusTextView.setText( R.string.state_failed );
                if( _progressBar != null ) _progressBar.setProgress( 0 );
            }
        });

        deleteExpansionFile();

        _downloadTask = null;

        unregisterDataSaverStatusReceiver();
    }

    /**
     * A finished stream is checked again: loadExpansionFile tests the size and the zip. On failure
     * the file is deleted and the whole license-and-download flow restarts.
     */
    private void onDownloadComplete()
    {
        _downloadTask = null;

        unregisterDataSaverStatusReceiver();

        if( loadExpansionFile() )
        {
            SetUpGLView();
        }
        else
        {
            logError("onDownloadComplete - Failed to load downloaded resource, re-trying download.");
            //try again
            deleteExpansionFile();
            launchExpansionDownload();
        }
    }

    private void onDownloadPaused()
    {
        // Runs on the UI thread from onPostExecute or onCancelled. The partial file is kept, so
        // the next downloadFile resumes from its current length.
        _downloadTask = null;

        unregisterDataSaverStatusReceiver();

        if( _pauseResumeButton != null ) _pauseResumeButton.setChecked( true );
        if( _statusTextView != null ) _statusTextView.setText( R.string.state_paused_by_request );
    }

    private void onDownloadCancelled()
    {
        _downloadTask = null;

        unregisterDataSaverStatusReceiver();

        deleteExpansionFile();

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( _progressBar != null ) _progressBar.setProgress( 0 );
            }
        });

    }

    //////////////////////////////////////////////////////////////////////////////
    // Button Handlers
    //////////////////////////////////////////////////////////////////////////////

    public void onPauseResumeClicked(View view)
    {
        // Any toggle press counts as consent to use mobile data until cancel clears it.
        _cellDownloadsEnabled = true;

        ToggleButton pauseResumeToggle = (ToggleButton)view;

        // Checked means paused: cancel(true) without _downloadCancelled ends in onDownloadPaused.
        if(pauseResumeToggle.isChecked())
        {
            cancelDownloadTask();
        }
        else
        {
            if( _downloadTask == null && _expansionSourceURL.length() > 0 )
            {
                downloadFile( _expansionSourceURL, GetAPKExpansionPath() );
            }
            else
            {
                logError("onPauseResumeClicked - Tried to init new download task when one already exists, or URL null.");
            }

        }
    }

    public void onCancelClicked(View view)
    {
        // Set before cancelling so that onCancelled deletes the partial file instead of pausing.
        _downloadCancelled = true;
        _cellDownloadsEnabled = false;

        cancelDownloadTask();

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( _pauseResumeButton != null ) _pauseResumeButton.setVisibility( View.GONE );
                if( _cancelButton != null ) _cancelButton.setVisibility( View.GONE );
                if( _retryButton != null ) _retryButton.setVisibility( View.VISIBLE );
                if( _statusTextView != null ) _statusTextView.setText( R.string.state_failed_cancelled );
                if( _mobileDataTextView != null ) _mobileDataTextView.setVisibility( View.GONE );
                if( _progressBar != null ) _progressBar.setProgress( 0 );
            }
        });

        // With no task running, onCancelled never fires, so the partial file is deleted here
        // instead.
        if( _downloadTask == null )
        {
            deleteExpansionFile();
        }
    }

    public void onRetryClicked(View view)
    {
        if (_downloadTask == null)
        {
            // With a known URL and matching resources, retry resumes straight from the partial
            // file. Otherwise the full flow reruns, which empties the OBB directory and checks the
            // license again.
            if (_expansionSourceURL.length() > 0 && !_failedToFindResources)
            {
                _downloadCancelled = false;
                downloadFile(_expansionSourceURL, GetAPKExpansionPath());
            }
            else
            {
                launchExpansionDownload();
            }
        }
    }



    //////////////////////////////////////////////////////////////////////////////
    // DownloadTask
    //////////////////////////////////////////////////////////////////////////////

    static void cancelDownloadTask()
    {
        // cancel(true) interrupts the worker thread; the read loop also checks isCancelled after
        // each chunk.
        if( _downloadTask != null ) _downloadTask.cancel( true );
    }

    private class DownloadTask extends AsyncTask<String,Integer,Boolean>
    {
        @Override
        protected Boolean doInBackground(String... strings) {
            // Expects exactly two strings, the URL and the destination path, as downloadFile
            // passes them.
            if( strings.length == 2 )
            {
                displayDownloadingUI();

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                boolean success = false;

                try
                {
                    URL url = new URL( strings[0] );

                    File file = new File( strings[1] );

                    URLConnection connection = url.openConnection();

                    int timeoutMilliseconds = 60*1000;
                    connection.setConnectTimeout(timeoutMilliseconds); // Use an approximate connection timeout of 60 seconds
                    connection.setReadTimeout(timeoutMilliseconds); // Use an approximate read timeout of 60 seconds

                    // Starts at the size already on disk, so progress counts bytes fetched in
                    // earlier runs.
                    int downloadedLength = 0;

                    // Resume a partial download by appending to the existing file
                    if(file.exists())
                    {
                        // A 300-byte partial file sends "bytes=300-", and the new bytes are
                        // appended to the file.
                        connection.setRequestProperty("Range", "bytes="+file.length()+"-");
                        downloadedLength = (int)file.length();
                        bos = new BufferedOutputStream(new FileOutputStream(file, true));
                    }
                    else
                    {
                        bos = new BufferedOutputStream(new FileOutputStream(file));

                    }
                    connection.connect();

                    bis = new BufferedInputStream(connection.getInputStream());
                    byte[] byteBuffer = new byte[4096];
                    // getContentLength covers only this response, so the bytes already on disk are
                    // added to it: 300 on disk plus 700 remaining gives 1000.
                    int totalLength = connection.getContentLength() + downloadedLength;
                    int readLength;

                    while((readLength = bis.read(byteBuffer)) != -1)
                    {
                        // Checked after a read, so a cancel drops the chunk just read. success may
                        // still become true, but a cancelled AsyncTask gets onCancelled rather
                        // than onPostExecute.
                        if(isCancelled()) break;

                        bos.write(byteBuffer, 0, readLength);
                        downloadedLength += readLength;

                        float progress = 0;

                        if(totalLength > 0 && downloadedLength > 0)
                        {
                            // For example, 250 of 1000 gives 0.25, published as 25. ceil rounds
                            // any started percent up, so 251 of 1000 gives 26.
                            progress = (float)downloadedLength / (float)totalLength;
                        }

                        publishProgress((int) Math.ceil(progress * 100));
                    }

                    // Debug builds send a media-scanner broadcast for the downloaded file.
                    if(isDebugBuild() )
                    {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(Uri.fromFile(file));
                        sendBroadcast(scanIntent);
                    }

                    success = true;
                }
                catch(SocketException se)
                {
                    // SocketException is a subclass of IOException, so it must be caught first to
                    // be told apart from other I/O failures.
                    _networkInterrupted = true;

                    if( isDebugBuild() ) se.printStackTrace();
                }
                catch (IOException e)
                {
                    if( isDebugBuild() ) e.printStackTrace();
                }
                finally
                {
                    // Closing and flushing here means bytes written before an error stay on disk
                    // for a later Range resume.
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (bos != null) {
                            bos.flush();
                            bos.close();
                        }
                    }
                    catch (IOException e)
                    {
                        if (isDebugBuild()) e.printStackTrace();
                    }
                }

                return success;
            }
            else
            {
                logError("DownloadTask began with incorrect number of parameters.");
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so the progress bar is updated directly.
            _progressBar.setProgress( values[0] );
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A task let go of by a destroyed activity reports to nobody.
            if( _downloadTask != this ) return;

            // call correct method based on success and failure

            if( success )
            {
                onDownloadComplete();
            }
            else
            {
                // A socket error keeps the partial file and shows the network-unavailable state
                // with Retry; any other failure deletes the file.
                if( _networkInterrupted )
                {
                    onDownloadPaused();
                    displayNetworkUnavailableUI();
                }
                else
                {
                    onDownloadFailed();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // cancel(true) is used both to pause and to cancel. Only onCancelClicked sets
            // _downloadCancelled, so every other cancel, including onPause, counts as a pause and
            // keeps the partial file; one from onDestroy keeps it and reports to nobody.
            if( _downloadTask != this ) return;

            if( _downloadCancelled )
            {
                onDownloadCancelled();
            }
            else
            {
                onDownloadPaused();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Data Saver Status Receiver
    //////////////////////////////////////////////////////////////////////////////

    private void registerDataSaverStatusReceiver()
    {
        // ACTION_RESTRICT_BACKGROUND_CHANGED exists only from API 24, hence the version guard.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            if( _dataSaverStatusReceiver == null )
            {
                IntentFilter dataSaverStatusIntent = new IntentFilter();
                dataSaverStatusIntent.addAction( ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED );

                _dataSaverStatusReceiver = new DataSaverStatusReceiver();
                registerReceiver( _dataSaverStatusReceiver, dataSaverStatusIntent );
            }
        }
    }

    private void unregisterDataSaverStatusReceiver()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            if( _dataSaverStatusReceiver != null )
            {
                unregisterReceiver( _dataSaverStatusReceiver );
                _dataSaverStatusReceiver = null;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Permissions
    //////////////////////////////////////////////////////////////////////////////

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {

            switch (requestCode)
            {
                case WRITE_EXTERNAL_STORAGE_REQUEST_ID_OBB: {

                    // Cleared first so that launchExpansionDownload, reached from the granted
                    // branch, is no longer blocked.
                    _permissionRequestInProgress = false;

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0) {
                        // Once permission is granted, the load-or-download choice from
                        // PreInitUtopia runs again.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // permission was granted

                            if( loadExpansionFile() )
                            {
                                SetUpGLView();
                            }
                            else
                            {
                                //try again
                                deleteExpansionFile();
                                launchExpansionDownload();
                            }

                        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // permission denied

                            if( shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                            {
                                // Prompt user for confirmation
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

                                // Reached when the user denied without choosing not to be asked
                                // again. The dialog offers to confirm the denial or to ask again.
                                alertBuilder.setTitle(com.eldelia.UtopiaGL.R.string.screenshot_permission_denied_title);
                                alertBuilder.setMessage(R.string.permission_denial_confirmation)
                                        .setCancelable(false);

                                // Confirming opens a second dialog telling the user to enable the
                                // permission in settings; its OK finishes the activity.
                                alertBuilder.setPositiveButton(com.eldelia.UtopiaGL.R.string.screenshot_permission_denial_confirm_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GooglePlayExpansionActivity.this);

                                        alertBuilder.setMessage(R.string.permission_denied_open_settings)
                                                .setCancelable(false);

                                        alertBuilder.setNeutralButton(com.eldelia.UtopiaGL.R.string.string_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();

                                                finish();
                                            }
                                        });
                                        AlertDialog alert = alertBuilder.create();
                                        alert.show();
                                    }
                                });

                                alertBuilder.setNegativeButton(com.eldelia.UtopiaGL.R.string.screenshot_permission_denial_retry_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Set again so that no download starts while the repeated
                                        // prompt is open.
                                        _permissionRequestInProgress = true;
                                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_ID_OBB);
                                    }
                                });

                                AlertDialog alert = alertBuilder.create();
                                alert.show();
                            }
                            else
                            {
                                // Permission is denied (and never ask again is checked)
                                // Shouldshowrequestpermissionrationale will return false
                                // User will have to change permission via application settings
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

                                alertBuilder.setMessage(R.string.permission_denied_open_settings)
                                        .setCancelable(false);

                                alertBuilder.setNeutralButton(com.eldelia.UtopiaGL.R.string.string_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        // With the permission permanently denied and nothing to
                                        // load, the activity closes.
                                        finish();
                                    }
                                });
                                AlertDialog alert = alertBuilder.create();
                                alert.show();
                            }
                        }
                    }
                }
                break;

                default:{
                    // Any other request code is handled by the superclass.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

}
