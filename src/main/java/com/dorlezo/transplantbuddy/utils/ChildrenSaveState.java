/*
 * Saved view state that carries a SparseArray of child states next to the superclass state through
 * a Parcel. The saving side sets the array with setChildrenStates; restoring goes through CREATOR,
 * which reads the fields back in the order writeToParcel wrote them.
 */
package com.dorlezo.transplantbuddy.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

public class ChildrenSaveState extends View.BaseSavedState {

    /**
     * Null until set; Parcel writes and reads a null SparseArray as null.
     */
    SparseArray childrenStates;

    public SparseArray getChildrenStates() {
        return childrenStates;
    }

    public void setChildrenStates(SparseArray childrenStates) {
        this.childrenStates = childrenStates;
    }

    public ChildrenSaveState(Parcelable superState) {
        super(superState);
    }

    ChildrenSaveState(Parcel in, ClassLoader loader){
        super(in);
        // The superclass part is read first to match writeToParcel; the loader is used to rebuild
        // the array's values.
        childrenStates = in.readSparseArray(loader);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeSparseArray(childrenStates);
    }

    public static final Parcelable.ClassLoaderCreator<ChildrenSaveState> CREATOR =
            new Parcelable.ClassLoaderCreator<ChildrenSaveState>() {
                public ChildrenSaveState createFromParcel(Parcel in, ClassLoader loader) {
                    return new ChildrenSaveState(in, loader);
                }

                public ChildrenSaveState createFromParcel(Parcel in) {
                    // Without a supplied loader, null is passed on, so the values are read with
                    // the default class loader.
                    return createFromParcel(in, null);
                }

                public ChildrenSaveState[] newArray(int size) {
                    return new ChildrenSaveState[size];
                }
            };
}
