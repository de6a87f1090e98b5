package permissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Collection of utilities for dealing with runtime permissions.
 */
public class PermissionUtils {

    /**
     * Checks whether the app has a given permission.
     *
     * @param context    the current context.
     * @param permission the permission to check.
     * @return {@code true} if the permission is granted, {@code false} otherwise.
     */
    public static boolean checkPermission(Context context, String permission) {
        // On API < 23 no need to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions arrived with API 23, so any permission declared in the manifest
            // counts as granted on older versions.
            return true;
        } else {
            // Only an exact match with PERMISSION_GRANTED counts as granted; any other result is
            // treated as not granted.
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Requests a permission for an activity.
     *
     * @param activity        the {@link Activity} instance.
     * @param permission      the permission to request.
     * @param titleId         the title ID of the explanation dialog.
     * @param messageId       the message ID of the explanation dialog.
     * @param requestCode     the request code.
     * @return {@code true} if the app already has the passed permission. {@code false} otherwise.
     */
    public static boolean requestPermission(final Activity activity,
                                            final String permission,
                                            int titleId,
                                            int messageId,
                                            final int requestCode) {
        // Nothing to request if the permission is already granted.
        if (checkPermission(activity, permission)) {
            // A true result means the caller can go ahead now; no request is made and no callback
            // will follow.
            return true;
        } else {
            // We'll need this later.
            final String[] permissions = new String[]{permission};
            // Show our own explanation first when a rationale should be shown.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // The system request starts only from the OK button, so the user reads the
                // explanation before the system prompt appears.
                final Dialog dialog = DialogUtils.createDialogFromResources(
                        activity, titleId, messageId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request permission using the system dialog.
                                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        });
                // Non-cancelable means OK is the only way out of the dialog, so the request is
                // always made afterwards.
                DialogUtils.showNonCancelable(dialog);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            // False only means a request is pending; the result comes later through the activity's
            // callback under requestCode.
            return false;
        }
    }

}
