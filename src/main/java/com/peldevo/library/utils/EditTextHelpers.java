/*
 * Hides or shows the on-screen keyboard for an EditText through the system InputMethodManager. It
 * also declares a callback for reporting changes in the validity of entered text.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextHelpers {
	public static void removeSoftInputFromEditText(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so the field must be attached to a window for the hide
		// request to apply.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showSoftInputForEditText(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public interface IEditTextsValidityChanged {
		public void onTextValidityChanged(boolean isValid);
	}
}
