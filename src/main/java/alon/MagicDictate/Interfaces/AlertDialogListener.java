/*
 * Callbacks for the buttons of the Dialogs option dialogs; each receives the clicked dialog.
 */
package alon.MagicDictate.Interfaces;

import android.content.DialogInterface;

public interface AlertDialogListener {
    void positiveButtonListener(DialogInterface dialog);

    void negativeButtonListener(DialogInterface dialog);
}
