package permissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Static helpers for building and showing the simple OK dialogs used by the permission flow.
 */
public final class DialogUtils {

    /**
     * Creates a {@link Dialog} using the specified resource IDs.
     *
     * @param context The activity's context.
     * @param titleId The dialog's title ID.
     * @param messageId The dialog's message ID.
     * @param listener The {@code OnClickListener} to be invoked when the user
     *                 presses the OK button.
     *
     * @return A new instance of the {@code Dialog}.
     */
    public static Dialog createDialogFromResources(Context context,
                                                   int titleId,
                                                   int messageId,
                                                   DialogInterface.OnClickListener listener) {
        // Both IDs must be valid string resources; an unknown ID makes getString throw before any
        // dialog is built.
        return createDialog(context, context.getString(titleId),
                context.getString(messageId), listener);
    }

    /**
     * Creates a {@link Dialog} using the specified texts.
     *
     * @param context The activity's context.
     * @param title The dialog's title.
     * @param message The dialog's message.
     * @param listener The {@code OnClickListener} to be invoked when the user
     *                 presses the OK button.
     *
     * @return A new instance of the {@code Dialog}.
     */
    public static Dialog createDialog(Context context,
                                      String title,
                                      String message,
                                      DialogInterface.OnClickListener listener) {

        // Create the new dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .create();

        // The dialog is only created here and not shown; showing it is left to the caller.
        return dialog;
    }

    /**
     * Shows the passed dialog without being cancelable.
     *
     * @param dialog The dialog to show.
     */
    public static void showNonCancelable(Dialog dialog) {
        // Set before show so that back presses and outside taps never dismiss the dialog without
        // the listener running.
        dialog.setCancelable(false);
        dialog.show();
    }
}
