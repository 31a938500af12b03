/*
 * Static helpers shared across the app: they log exceptions and messages under a caller-supplied
 * tag, react to an expired login, and manage files on storage. isFileExitsInMemory and
 * downloadFile both build their paths by appending a name to the recordings folder that
 * createAppFolders creates.
 */
package alon.MagicDictate.StoreRoom;

import alon.MagicDictate.Activities.LoginActivity;
import alon.MagicDictate.Interfaces.AlertDialogListener;
import alon.MagicDictate.R;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class Utility {

    /**
     * Tag for this class's own log lines; the public logging helpers take the caller's tag
     * instead.
     */
    private static String utils_TAG = "Utility";

    /**
     * Logs at debug level and never rethrows, so callers carry on after their catch block.
     */
    public static void handleException(Exception e, String from) {
        Log.d(from, "Exception: " + e);
    }

    public static void handleMessage(String message, String from) {
        Log.i(from, "Message: " + message);
    }

    public static void handleMessage(String message, String from, String className) {
        Log.i(from, className + " : Message : " + message);
    }


    /**
     * Does nothing when clearData is false, and a null clearData throws on unboxing. With true,
     * both dialog buttons remove the stored active user, so the session ends whichever one is
     * chosen.
     */
    public static void handleBrokenToken(final Activity activity, String message, Boolean clearData) {
        if(clearData) {
            Dialogs.showMessageWithOptions(activity, message, "Login Again", "Later", new AlertDialogListener(){

                @Override
                public void positiveButtonListener(DialogInterface dialog) {
                    PreferenceManager.getInstance(activity).removeActiveUser();
                    Intent logInActivityIntent = new Intent(activity, LoginActivity.class);
                    // CLEAR_TOP closes any activities above an existing LoginActivity in the task,
                    // so Back cannot return to screens of the old session.
                    logInActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(logInActivityIntent);
                    activity.finish();
                }

                @Override
                public void negativeButtonListener(DialogInterface dialog) {
                    PreferenceManager.getInstance(activity).removeActiveUser();
                    // "Later" only closes this activity, without opening the login screen.
                    activity.finish();
                }
            });
        }
    }

    public static void createAppFolders() {
        try {
            File recordingFolder = new File(Constants.MEMORY_LOCATION_RECORDING_FILES);
            if(!recordingFolder.exists()) {
                // mkdirs also creates missing parent folders; its false result is not checked, so
                // a failed creation goes unnoticed.
                recordingFolder.mkdirs();
            }

            File textFolder = new File(Constants.MEMORY_LOCATION_TEXT_FILES);
            if(!textFolder.exists()) {
                textFolder.mkdirs();
            }

        } catch (Exception ex) {
            Utility.handleException(ex, utils_TAG);
        }
    }

    public static Boolean isFileExitsInMemory(String fileName) {
        try {
            // The folder constant is joined to the name with no separator added, so it must end
            // with one.
            File file = new File(Constants.MEMORY_LOCATION_RECORDING_FILES + fileName);
            if(file.exists()) {
                return true;
            }
            Log.i(utils_TAG, "File does not exit : " + file);
        } catch (Exception ex) {
            Utility.handleException(ex, utils_TAG);
        }
        // Reached both when the file is absent and when the check throws.
        return false;
    }

    public static void downloadFile(String fileName, Context context) {
        String url = URLs.UPLOADED_FILES(fileName);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request requestDownloadFile = new DownloadManager.Request(downloadUri);
        // The download may use mobile data or Wi-Fi, but waits while the device is roaming.
        requestDownloadFile.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        requestDownloadFile.setAllowedOverRoaming(false);
        requestDownloadFile.setTitle(context.getResources().getString(R.string.app_name));
        requestDownloadFile.setDescription("Downloading " + fileName);
        requestDownloadFile.setVisibleInDownloadsUi(true);
        // The recordings folder is no standard public directory, which setDestinationInExternalPublicDir
        // refuses from Android 10 on, so the file's own location is given.
        requestDownloadFile.setDestinationUri(Uri.fromFile(new File(Constants.MEMORY_LOCATION_RECORDING_FILES + fileName)));

        DownloadManager downloadManager= (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the download id at once; the transfer continues in the background after
        // this method returns.
        downloadManager.getUriForDownloadedFile(downloadManager.enqueue(requestDownloadFile));
    }

}
