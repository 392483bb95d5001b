/*
 * Describes a user account received as JSON, with names, email, staff and active flags, join date,
 * group and permission ids, and a phone number. The same object is stored as a row in the user
 * table and passed between components as a Parcelable. Some fields are JSON-only and are never
 * stored, and equality and hashing depend only on id.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table name comes from the constant below, so queries elsewhere can refer to the same name.
 */
@DatabaseTable(tableName = CmsUser.DB_TABLE_USER)
public class CmsUser implements Parcelable {
    public static final String DB_TABLE_USER = "user";

    @SerializedName("first_name")
    @DatabaseField
    String firstName;

    @SerializedName("last_name")
    @DatabaseField
    String lastName;

    @SerializedName("email")
    @DatabaseField
    String email;

    @SerializedName("is_staff")
    @DatabaseField
    boolean isStaff;

    @SerializedName("is_active")
    @DatabaseField
    boolean isActive;

    /**
     * Has no DatabaseField, so the join date travels through JSON and parcels but is not kept in
     * the user table; telephoneNumber is handled the same way.
     */
    @SerializedName("date_joined")
    String dateJoined;

    /**
     * The table key and the only input to equals and hashCode; without SerializedName, Gson
     * matches it by the field name id.
     */
    @DatabaseField(id = true)
    int id;

    /**
     * Stored as one serialized column rather than as a related table; Gson reads it from the key
     * groups.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    int[] groups;

    @SerializedName("user_permissions")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    int[] userPermissions;

    @SerializedName("phone_number")
    String telephoneNumber;

    /**
     * ORMLite builds loaded rows through a no-argument constructor, so loading from the table
     * depends on this one.
     */
    public CmsUser() {
    }

    public CmsUser(int id, String firstName, String lastName, String email, boolean isStaff, boolean isActive, String dateJoined, int[] groups, int[] userPermissions, String telephoneNumber) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.isStaff = isStaff;
        this.isActive = isActive;
        this.dateJoined = dateJoined;
        this.groups = groups;
        this.userPermissions = userPermissions;
        this.telephoneNumber = telephoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public boolean getIsStaff() {
        return isStaff;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public String getDateJoined() {
        return dateJoined;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public void setIsStaff(boolean isStaff) {
        this.isStaff = isStaff;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setDateJoined(String dateJoined) {
        this.dateJoined = dateJoined;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Two users with id 5 are equal even if their names or emails differ, and a user is never
        // equal to a non-CmsUser.
        return obj instanceof CmsUser && ((CmsUser) obj).id == this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, so id 5 hashes to 5.
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        // Each flag goes out as a single byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.isStaff ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        // writeIntArray records the length before the elements, so a null array round-trips as
        // null through createIntArray.
        dest.writeIntArray(this.groups);
        dest.writeIntArray(this.userPermissions);
        dest.writeString(this.dateJoined);
        dest.writeString(this.telephoneNumber);
        // The id is written last and must stay last to match the read order in the Parcel
        // constructor.
        dest.writeInt(this.id);

    }

    /**
     * This reads in the same order that writeToParcel writes: names, email, the two flags, the two
     * arrays, then the date, phone and id.
     */
    protected CmsUser(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.isStaff = in.readByte() != 0;
        this.isActive = in.readByte() != 0;
        this.groups = in.createIntArray();
        this.userPermissions = in.createIntArray();
        this.dateJoined = in.readString();
        this.telephoneNumber = in.readString();
        this.id = in.readInt();
    }

    public static final Creator<CmsUser> CREATOR = new Creator<CmsUser>() {
        @Override
        public CmsUser createFromParcel(Parcel source) {
            return new CmsUser(source);
        }

        @Override
        public CmsUser[] newArray(int size) {
            return new CmsUser[size];
        }
    };
}
