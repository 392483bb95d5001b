// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * The patient data that predicted values are corrected with: the ethnic group code.
 */
public class Patient {

    private final int ethnicCode;

    public Patient(int ethnicCode) {
        this.ethnicCode = ethnicCode;
    }

    public int getEthnicCode() {
        return ethnicCode;
    }
}
