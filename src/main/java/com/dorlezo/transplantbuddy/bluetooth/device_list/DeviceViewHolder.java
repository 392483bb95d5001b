/*
 * Row holder for the device list. It keeps the row root and its standard text1 TextView, and sets
 * the gap between the name and its compound drawable from ic_device_padding.
 */
package com.dorlezo.transplantbuddy.bluetooth.device_list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    public final View root;
    public final TextView tvDeviceName;

    public DeviceViewHolder(View view) {
        super(view);
        this.root = view;
        // getDimension returns pixels as a float, and the cast truncates it.
        int padding = (int) root.getContext()
                .getResources().getDimension(R.dimen.ic_device_padding);
        tvDeviceName = (TextView) view
                .findViewById(android.R.id.text1);
        tvDeviceName.setCompoundDrawablePadding(padding);
    }

}
