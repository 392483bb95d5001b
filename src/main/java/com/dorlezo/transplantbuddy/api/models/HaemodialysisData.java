/*
 * Gson-bound snapshot of dialysis dates, dry weight and a range_2 value; the dates stay as raw
 * strings and are not parsed here.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class HaemodialysisData {
	/**
	 * Primitive, so it is 0 when the JSON has no "id" key; setId can overwrite it.
	 */
	int id;
	@SerializedName("next_haemodialysis")
	String nextHaemodialysis;
	@SerializedName("last_haemodialysis")
	String lastHaemodialysis;
	@SerializedName("dry_weight")
	DryWeight dryWeight;
	@SerializedName("range_2")
	String range2;

	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public String getNextHaemodialysis(){
		return nextHaemodialysis;
	}

	public String getLastHaemodialysis(){
		return lastHaemodialysis;
	}

	public DryWeight getDryWeight(){
		return dryWeight;
	}

	public String getRange2(){
		return range2;
	}
}
