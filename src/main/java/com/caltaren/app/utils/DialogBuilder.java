/*
 * Builds and shows the app's dialogs: a pin-entry dialog the caller shows, a single-button message
 * dialog around a custom view, and two-button yes/cancel dialogs built from either a custom view
 * or a plain message. The show methods apply the app typeface to the custom view before building,
 * and to the buttons after show(), because getButton has no button to return until the dialog is
 * shown. Null or empty button labels fall back to app strings.
 */
package com.caltaren.app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.iptvhub.app.R;

/**
 * Helpers for building and showing the app's dialogs.
 */
public class DialogBuilder {
	/**
	 * Pass this as titleResId to build a dialog with no title; any other value is used as a string
	 * resource id.
	 */
	public static final int NO_TITLE_RES_ID = -1;

	/**
	 * Creates the dialog for entering the pin. The caller has to show it.
	 */
	public static Dialog getPinDialog(Context context) {
		final Dialog pinDialog = new Dialog(context);
		pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pinDialog.setContentView(R.layout.dialog_pin);
		// Keeps the soft keyboard hidden when the dialog opens. Only the cancel button gets a
		// listener here, so the caller wires up pin entry.
		pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		pinDialog.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				pinDialog.dismiss();
			}
		});

		return pinDialog;
	}

	public static AlertDialog showCustomMessageDialog(Context context, int titleResId, View customMessageLayout, String okButtonText,
													  DialogInterface.OnClickListener onClickListener) {
		if (okButtonText == null || okButtonText.equals("")) {
			okButtonText = context.getString(R.string.close);
		}

		TypefaceTools.setAppDefaultTypeface(customMessageLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleResId != NO_TITLE_RES_ID) builder.setTitle(titleResId);

		builder.setView(customMessageLayout);

		if (onClickListener != null) {
			// A null listener still adds the button; clicking it just dismisses the dialog.
			builder.setNeutralButton(okButtonText, onClickListener);
		} else {
			builder.setNeutralButton(okButtonText, null);
		}

		AlertDialog dialog = builder.create();
		dialog.show(); // avoid NPE in getButton
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));

		// Returned already showing, so the caller can dismiss it or reach its button.
		return dialog;
	}

	public static void showCustomYesCancelDialog(Context context, int titleResId, View customMessageLayout, int yesButtonText,
												 DialogInterface.OnClickListener onClickYesListener, int cancelButtonText, DialogInterface.OnClickListener onClickCancelListener) {
		// Labels come as resource ids here, unlike in showYesCancelDialog; an empty resolved
		// string falls back to the ok and cancel strings.
		String yesButtonString = context.getString(yesButtonText);
		if (yesButtonString == null || yesButtonString.equals("")) {
			yesButtonString = context.getString(R.string.ok);
		}
		String cancelButtonString = context.getString(cancelButtonText);
		if (cancelButtonString == null || cancelButtonString.equals("")) {
			cancelButtonString = context.getString(R.string.cancel);
		}

		TypefaceTools.setAppDefaultTypeface(customMessageLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleResId != NO_TITLE_RES_ID) builder.setTitle(titleResId);

		builder.setView(customMessageLayout);

		if (onClickYesListener != null) {
			builder.setPositiveButton(yesButtonString, onClickYesListener);
		} else {
			builder.setPositiveButton(yesButtonString, null);
		}

		if (onClickCancelListener != null) {
			// The cancel action sits on the neutral button, not the negative one.
			builder.setNeutralButton(cancelButtonString, onClickCancelListener);
		} else {
			builder.setNeutralButton(cancelButtonString, null);
		}

		AlertDialog dialog = builder.create();
		dialog.show();

		TypefaceTools.setAppDefaultTypeface(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
	}

	public static void showYesCancelDialog(Context context, String message, String yesButtonText,
										   DialogInterface.OnClickListener onClickYesListener, String cancelButtonText, DialogInterface.OnClickListener onClickCancelListener) {
		if (yesButtonText == null || yesButtonText.equals("")) {
			yesButtonText = context.getString(R.string.yes);
		}

		if (cancelButtonText == null || cancelButtonText.equals("")) {
			cancelButtonText = context.getString(R.string.cancel);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The message is plain text, so only the two buttons get the app typeface.
		builder.setMessage(message);

		if (onClickYesListener != null) {
			builder.setPositiveButton(yesButtonText, onClickYesListener);
		} else {
			builder.setPositiveButton(yesButtonText, null);
		}

		if (onClickCancelListener != null) {
			builder.setNeutralButton(cancelButtonText, onClickCancelListener);
		} else {
			builder.setNeutralButton(cancelButtonText, null);
		}

		AlertDialog dialog = builder.create();
		dialog.show();

		TypefaceTools.setAppDefaultTypeface(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
	}
}
