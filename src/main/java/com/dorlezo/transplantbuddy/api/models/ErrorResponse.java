/*
 * Holds the "non_field_errors" array that Gson reads from an error body; toString prints it in
 * brackets, or "null" when the array is absent.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
	@SerializedName("non_field_errors")
	String[] nonFieldErrors;

	public String[] getNonFieldErrors(){
		return nonFieldErrors;
	}

	@Override
	public String toString(){
		return java.util.Arrays.toString(nonFieldErrors);
	}
}
