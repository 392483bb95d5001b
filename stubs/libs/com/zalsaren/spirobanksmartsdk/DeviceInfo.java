// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

import java.util.Objects;

/**
 * A device as discovery sees it: its model name (such as "Spirobank Smart" or "Smartone") and its
 * serial number. Two infos with the same name and serial number are the same device.
 */
public class DeviceInfo {

    private final String name;
    private final String serialNumber;

    public DeviceInfo(String name, String serialNumber) {
        this.name = name;
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && Objects.equals(name, ((DeviceInfo) o).name)
                && Objects.equals(serialNumber, ((DeviceInfo) o).serialNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, serialNumber);
    }

    @Override
    public String toString() {
        return name + " " + serialNumber;
    }
}
