/*
 * Single-method contract that reports whether any target object passes a check.
 */
package com.peldevo.library.validators;

public interface IValidator {
	public boolean isValid(Object target);
}
