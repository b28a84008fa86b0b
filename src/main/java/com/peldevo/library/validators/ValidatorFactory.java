/*
 * Builds IValidator instances; this one casts its target to EditText and accepts it when the field
 * holds at least one character.
 */
package com.peldevo.library.validators;

import android.widget.EditText;

public class ValidatorFactory {
	/** A validator for non-empty edit texts */
	public static IValidator createValidatorForNonEmptyEditText() {
		return new IValidator() {
			@Override
			public boolean isValid(Object target) {
				EditText editText = (EditText) target;
				return editText.getText().length() > 0 && editText.length() > 0;
			}
		};
	}
}
