package com.dorlezo.transplantbuddy.api.models;

/**
 * Model class for patient friendships.
 */
public class Friend {

	/**
	 * Holds only the other user; the friendship carries no fields of its own here.
	 */
	CmsUser user;

	public Friend(CmsUser user){
		this.user = user;
	}

	/**
	 * Fetch the {@link CmsUser} associated with this friendship.
	 *
	 * @return Associated user.
	 */
	public CmsUser getUser(){
		return user;
	}
}
