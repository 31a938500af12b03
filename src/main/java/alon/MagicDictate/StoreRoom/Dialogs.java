/*
 * Static builders for AlertDialogs on a given context. loader returns a dialog that is already
 * shown and can't be cancelled; RequestHandler.executeRequest dismisses it when the answer
 * arrives. showMessage has a single Ok button that just closes the dialog. The one- and two-button
 * prompts also can't be cancelled, and they hand the clicked dialog to an AlertDialogListener.
 */
package alon.MagicDictate.StoreRoom;

import alon.MagicDictate.Interfaces.AlertDialogListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialogs {

    /**
     * A shown dialog that the request's caller dismisses when the answer comes.
     */
    public static AlertDialog loader(Context context, String message) {
        // With setCancelable(false), back or an outside tap can't close the loader; only a dismiss
        // call in code does.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    public static void showMessage(String message, Context context) {
        // A null listener means Ok only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("Ok", null).show();
    }

    public static void showMessageWithOptions(Context context, String message, String positive, String negative, final AlertDialogListener listener) {
        // Back or an outside tap can't close this dialog, so the user must press one of the two
        // buttons and reach the listener.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.positiveButtonListener(dialog);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.negativeButtonListener(dialog);
                    }
                }).show();
    }

    public static void showMessageWithSingleOption(Context context, String message, String positive, final AlertDialogListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.positiveButtonListener(dialog);
                    }
                }).show();
    }
}
