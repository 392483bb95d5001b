/*
 * Shows found devices in a RecyclerView as simple one-line rows. Items can be Android
 * BluetoothDevice objects or spirometer DeviceInfo objects, so the list is typed as Object and
 * onBindViewHolder picks the label and icon by runtime type. Scan callbacks feed addDevice, which
 * updates a row when an equal item is already present and appends a new row otherwise. Row clicks
 * pass the bound item to the listener given to the constructor.
 */
package com.dorlezo.transplantbuddy.bluetooth.device_list;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

    /**
     * The 3 is only the starting capacity; the list grows as more devices arrive.
     */
    private final List<Object> devices = new ArrayList<>(3);
    private final OnItemClickListener<Object> onItemClickListener;

    public DeviceAdapter(OnItemClickListener<Object> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Object item = devices.get(position);
        // An item that is neither type keeps this empty label.
        String deviceName = "";

        if (item instanceof BluetoothDevice) {
            deviceName = ((BluetoothDevice) item).getName();
            if (deviceName == null) {
                deviceName = item.toString();
            }
            // Names containing "Nonin" get the pulse-ox icon, and every other Bluetooth device is
            // shown as a blood pressure monitor.
            int resId = deviceName.contains("Nonin") ? R.drawable.ic_pulse_ox : R.drawable.ic_bp_monitor;
            holder.tvDeviceName.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        } else if (item instanceof DeviceInfo) {
            deviceName = ((DeviceInfo) item).getSerialNumber();
            if (deviceName == null) {
                deviceName = item.toString();
            }
            holder.tvDeviceName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_spirometer, 0, 0, 0);
        }
        holder.tvDeviceName.setText(deviceName);
        // A new wrapper is set on each bind, so a recycled row reports the item now bound to it,
        // not the one it showed before.
        holder.root.setOnClickListener(new RecycledItemClickListenerWrapper<>(item, onItemClickListener));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void addDevice(Object scanResult) {
        // Duplicates are detected with equals. The stored entry is replaced by the newer object,
        // and only that row is redrawn.
        if (devices.contains(scanResult)) {
            int index = devices.indexOf(scanResult);
            devices.set(index, scanResult);
            notifyItemChanged(index);
        } else {
            devices.add(scanResult);
            // The item was not in the list before, so indexOf finds it at the end, the position it
            // was just appended to.
            notifyItemInserted(devices.indexOf(scanResult));
        }
    }
}
