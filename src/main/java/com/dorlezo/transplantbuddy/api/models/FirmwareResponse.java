/*
 * One page of firmware entries; the paging fields come from PageResponse.
 */
package com.dorlezo.transplantbuddy.api.models;

import java.util.ArrayList;

public class FirmwareResponse extends PageResponse {
	ArrayList<Firmware> results;

	public ArrayList<Firmware> getResults(){
		return results;
	}
}
