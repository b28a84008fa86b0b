/*
 * Builds preconfigured Android dialogs and dialog builders without showing them, so callers still
 * call show(). It offers progress dialogs, custom-content dialogs from a layout or view, and alert
 * dialogs with OK, Cancel or custom buttons. Where a button listener is optional and none is
 * given, the method supplies one that only dismisses the dialog. A null title is skipped, so the
 * dialog has no title text.
 */
package com.peldevo.library.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;

public class DialogTools {
    public static ProgressDialog getProgressDialog(Context context, String messageToShow) {
        return DialogTools.getProgressDialog(context, messageToShow, null);
    }
    /**
     * The dialog is indeterminate only when a drawable is given, and the drawable then replaces
     * the default spinner.
     */
    public static ProgressDialog getProgressDialog(Context context, String messageToShow, AnimationDrawable animationDrawable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(messageToShow);
        progressDialog.setIndeterminate(false);

        if (animationDrawable != null) {
            progressDialog.setIndeterminate(true);
            progressDialog.setIndeterminateDrawable(animationDrawable);
        }

        return progressDialog;
    }

    /**
     * Uses a horizontal bar that callers advance with setProgress; setCancelable(false) means
     * back-press cannot dismiss it, so the caller must dismiss it.
     */
    public static ProgressDialog getProgressingProgressDialog(Context context, String text) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Builds a plain Dialog from a layout resource; cancelable so back-press or an outside touch
     * can close it.
     */
    public static Dialog getContentDialog(Context context, String title, int resLayout) {
		Dialog dialog = new Dialog(context);
		dialog.setCancelable(true);
		
		if (title != null) {
			// Window features must be requested before setContentView adds content, which is why
			// this branch comes before it.
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialog.setTitle(title);
		} else {
			// Without a title the title bar is removed entirely instead of left empty.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		dialog.setContentView(resLayout);
		
		return dialog;
	}

    /**
     * The content view is whatever ViewTools.getView returns for the layout id.
     */
    public static AlertDialog getContentAlertDialog(Context context, String title, int layoutResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        if (title != null)
            builder.setTitle(title);

        builder.setView(ViewTools.getView(context, null, layoutResId, false));

        return builder.create();
    }

    public static AlertDialog getContentAlertDialog(Context context, String title, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        if (title != null)
            builder.setTitle(title);

        builder.setView(view);

        return builder.create();
    }


    /**
     * Returns the builder instead of a dialog so callers can add buttons or other settings before
     * create().
     */
    public static AlertDialog.Builder getContentAlertBuilderDialog(Context context, String title, int layoutResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        if (title != null)
            builder.setTitle(title);

        builder.setView(ViewTools.getView(context, null, layoutResId, false));

        return builder;
    }

    /**
     * Same as the layout variant, but takes a ready-made view.
     */
    public static AlertDialog.Builder getContentAlertBuilderDialog(Context context, String title, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        if (title != null)
            builder.setTitle(title);

        builder.setView(view);

        return builder;
    }

    /**
     * The negative button always just dismisses; only the positive action is caller-defined.
     */
    public static AlertDialog getTwoTypePickerAlertDialog(Context context, String title, String positiveText, DialogInterface.OnClickListener positiveBtnListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        builder.setPositiveButton(positiveText, positiveBtnListener);

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Button labels come from the platform's own OK and Cancel strings, so they follow the device
     * language.
     */
    public static AlertDialog getOkCancelPickerAlertDialog(Context context, String title, DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener negativeBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        builder.setPositiveButton(android.R.string.ok, positiveBtnListener);

        // A null negative listener still gets a Cancel button that only dismisses.
        if (negativeBtnListener != null) {
            builder.setNegativeButton(android.R.string.cancel, negativeBtnListener);
        } else {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    /**
     * A single OK button dialog; with no listener, OK simply closes it.
     */
    public static AlertDialog getOkAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        if (message != null)
            builder.setMessage(message);

        if (positiveBtnListener != null) {
            builder.setPositiveButton(android.R.string.ok, positiveBtnListener);
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    /**
     * Like getOkAlertDialog but with caller-supplied positive text; there is no negative button.
     */
    public static AlertDialog getConfirmationDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveBtnListener, String positiveBtnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null)
            builder.setTitle(title);

        if (message != null)
            builder.setMessage(message);

        if (positiveBtnListener != null) {
            builder.setPositiveButton(positiveBtnText, positiveBtnListener);
        } else {
            builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }
}
