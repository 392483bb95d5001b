package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * PoJo for friend invitations.
 */
public class FriendInvitation {
	/**
	 * Boxed, so it stays null for invitations built with these constructors until the server
	 * supplies one.
	 */
	private Integer id;
	private String name, code, status;

	@SerializedName("signup_url")
	private String signupUrl;
	private Friend friend;
	private boolean publish;

	/**
	 * Gson builds instances through this constructor, so publish stays true unless the JSON sets
	 * it.
	 */
	public FriendInvitation(){
		// Enable publishing by default
		publish = true;
	}

	/**
	 * Initialise the invitation with name.
	 * Publish is enabled by default.
	 *
	 * @param name The name of person invited.
	 */
	public FriendInvitation(String name){
		this.name = name;
		// Enable publishing by default
		this.publish = true;
	}

	/**
	 * @return The ID of the invitation.
	 */
	public Integer getId(){
		return id;
	}

	/**
	 * The recipient name.
	 *
	 * @return Name of the recipient.
	 */
	public String getName(){
		return name;
	}

	public String getCode(){
		return code;
	}

	public String getStatus(){
		return status;
	}

	public String getSignupUrl(){
		return signupUrl;
	}

	/**
	 * If the invitation is accepted then this will contain the
	 * related {@link Friend} instance, </br>
	 * otherwise null.
	 *
	 * @return The friend associated or null.
	 */
	public Friend getFriend(){
		return friend;
	}

	/**
	 * Checks if the recipient has accepted the invitation ({@link #getFriend()}
	 * != null)
	 *
	 * @return True if invitation was accepted, false if not.
	 */
	public boolean isAccepted(){
		return friend != null;
	}

	public void setPublish(boolean publish){
		this.publish = publish;
	}
}
