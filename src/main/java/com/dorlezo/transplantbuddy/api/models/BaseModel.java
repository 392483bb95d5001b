/*
 * Holds the fields shared by the models: ordering, publish flag, uid, database id and the two
 * timestamps. ORMLite stores these columns, Parcel carries them across components, and subclasses
 * call super first in both directions. Identity comes from uid when there is one, and from the
 * object itself otherwise.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * Common fields shared by the models, stored in the database and parcelable.
 */
public class BaseModel implements Parcelable {
    @DatabaseField
    protected int order;
    @DatabaseField
    protected boolean publish;
    @DatabaseField
    protected String uid;
    /**
     * The database key; it stays null until one is assigned, which is exactly what isSaved checks.
     */
    @DatabaseField(id = true)
    protected Integer id;
    @DatabaseField
    protected String created;
    @DatabaseField
    protected String modified;

    public BaseModel(int order, boolean publish, String uid, Integer id, String created, String modified) {
        this.order = order;
        this.publish = publish;
        this.uid = uid;
        this.id = id;
        this.created = created;
        this.modified = modified;
    }

    protected BaseModel() {
        // A new model defaults to order 1, published, with no uid, id or timestamps.
        this(1, true, null, null, null, null);
    }

    public int getOrder() {
        return order;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public String getUid() {
        return uid;
    }

    public Integer getId() {
        return id;
    }

    public boolean isSaved() {
        return id != null;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    @Override
    public int hashCode() {
        // Follows equals: with a uid the hash is the uid's hash; without one it falls back to the
        // identity hash.
        if (uid == null) return super.hashCode();
        return uid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // With no uid, only the same instance is equal. With a uid, any BaseModel with an equal
        // uid is equal, even one of another subclass, and a model whose uid is null never is.
        if (obj instanceof BaseModel) {
            if (this.uid == null) return super.equals(obj);
            else return this.uid.equals(((BaseModel) obj).uid);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order);
        // Written as one byte and read back as true for any non-zero byte.
        dest.writeByte(this.publish ? (byte) 1 : (byte) 0);
        dest.writeString(this.uid);
        // writeValue rather than writeInt, so a null id survives the round trip and isSaved stays
        // false afterwards.
        dest.writeValue(this.id);
        dest.writeString(this.created);
        dest.writeString(this.modified);
    }

    /**
     * Reads the six fields in the same order writeToParcel writes them; subclasses rely on this
     * running before their own reads.
     */
    protected BaseModel(Parcel in) {
        this.order = in.readInt();
        this.publish = in.readByte() != 0;
        this.uid = in.readString();
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.created = in.readString();
        this.modified = in.readString();
    }

    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new BaseModel(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    public void setId(Integer id) {
        this.id = id;
    }
}
