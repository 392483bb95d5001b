/*
 * Carries a device's firmware version and download location, filled by Gson, where the "binary"
 * key lands in url, and passed between Android components as a Parcelable through CREATOR.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * PoJo for firmware version info.
 */
public class Firmware implements Parcelable {
	public static final Creator<Firmware> CREATOR = new Creator<Firmware>(){
		@Override
		public Firmware createFromParcel(Parcel in){
			return new Firmware(in);
		}

		@Override
		public Firmware[] newArray(int size){
			return new Firmware[size];
		}
	};
	String device, version;
	@SerializedName("binary")
	String url;

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The order device, version, url must match the reads in the Parcel constructor, or the
		// values would land in the wrong fields.
		dest.writeString(device);
		dest.writeString(version);
		dest.writeString(url);
	}

	public Firmware(){
	}

	protected Firmware(Parcel in){
		device = in.readString();
		version = in.readString();
		url = in.readString();
	}

	public String getVersion(){
		return version;
	}

	public String getUrl(){
		return url;
	}

	@Override
	public int describeContents(){
		return 0;
	}
}
