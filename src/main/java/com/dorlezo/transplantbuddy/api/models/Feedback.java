/*
 * Gson-bound reply holding a message and an image URL read from the "image_url" key.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class Feedback {
	@SerializedName("image_url")
	String imageUrl;
	String message;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMessage() {
		return message;
	}
}
