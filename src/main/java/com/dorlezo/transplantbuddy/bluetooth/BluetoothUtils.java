/*
 * Turns raw Bluetooth GATT characteristic bytes from a blood pressure monitor and a pulse oximeter
 * into PatientMeasurement objects, and builds the UUIDs and date-time bytes used to talk to those
 * devices. It also keeps one SharedPreferences flag per device kind. updateSavedDevices sets a
 * flag when a bonded device's name contains the matching identifier, and hasPairedPulseOximeter
 * and hasPairedBPMonitor only read those flags. So they return false until updateSavedDevices has
 * run with the same preferences.
 */
package com.dorlezo.transplantbuddy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;

import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.SourceData;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;

import java.util.Calendar;
import java.util.UUID;

public class BluetoothUtils {

    public static final String DEVICE_IDENTIFIER_AND_BP_MONITOR = "A&D";
    public static final String DEVICE_IDENTIFIER_NONIN = "Nonin";
    public static final String UUID_PULSE_OX = "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b";
    public static final String UUID_CHARACTERISTIC_PULSE_OX_MEASUREMENT = "0AAD7EA0-0D60-11E2-8E3C-0002A5D5C51B";
    public static final int UUID_SERVICE_BATTERY = 0x180f;
    public static final int UUID_SERVICE_BLOOD_PRESSURE = 0x1810;
    public static final int UUID_CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT = 0x2a35;
    public static final int UUID_CLIENT_CHARACTERISTIC_CONFIGURATION = 0x2902;
    public static final int UUID_DATE_TIME = 0x2a08;


    public static final int FLAG_BP_UNIT_KPA = 1;
    public static final int FLAG_BP_TIMESTAMP_PRESENT = 2;
    public static final int FLAG_BP_PULSE_PRESENT = 4;
    public static final int FLAG_BP_USER_ID_PRESENT = 8;
    public static final int FLAG_BP_MEASUREMENT_STATUS = 16;

    public static final String UUID_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final byte[] CCC_ENABLE = new byte[] { 0x02, 0x00 };
    public static final int INVALID_PULSE_OX_VALUE = 0x7f;
    public static final int INVALID_HERAT_RATE_VALUE = 0x1ff;
    public static final float VALUE_NO_DATA_FLOAT = 2047;

    /**
     * Puts the 16-bit id into bits 32 to 63 of the Bluetooth base UUID. For example, 0x180f gives
     * the high half 0x0000180f00001000, and the low half is fixed.
     */
    public static UUID constructFullServiceUuid(int shortUuid) {
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805f9b34fbL);
    }

    public static PatientMeasurement parseBloodPressureMeasurement(BluetoothGattCharacteristic measurementCharacteristic) throws MeasurementStatusException {
        byte[] data = measurementCharacteristic.getValue();

        // flags (Blood pressure measurement)
        final byte flag_Bytes = data[0];

        // FLAG_BP_UNIT_KPA is bit 0, so comparing with 1 tests that bit alone; any kPa reading
        // stops parsing with an unchecked exception.
        if ((flag_Bytes & FLAG_BP_UNIT_KPA) == 1)
        {
            // kPa is not supported
            throw new IllegalArgumentException("Unsupported unit (kPa)");
        }

        // calculate offset
        int currentOffset = 7;
        // An offset of 0 means "field absent", which is safe because optional fields always start
        // at 7 or later.
        int timestampOffset = 0;

        // check if time stamp is present
        if ((flag_Bytes & FLAG_BP_TIMESTAMP_PRESENT) != 0)
        {
            timestampOffset = currentOffset;
            currentOffset += 7; // Timestamp is 7 byte
        }

        int pulseOffset = 0;

        if ((flag_Bytes & FLAG_BP_PULSE_PRESENT) != 0)
        {
            pulseOffset = currentOffset;
            currentOffset += 2; // the pulse is an SFLOAT, read below as two bytes
        }

        // The user id byte is not read, but it must be skipped so the status field's offset comes
        // out right.
        if ((flag_Bytes & FLAG_BP_USER_ID_PRESENT) != 0)
        {
            currentOffset++;
        }

        // Example: flags 0x1E puts the timestamp at 7, the pulse at 14, skips the user id at 16
        // and puts the status at 17.
        int status_offset = (flag_Bytes & FLAG_BP_MEASUREMENT_STATUS) != 0 ? currentOffset : 0;

        // get measurement values
        final float systolicValue = measurementCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0x01);
        final float diastolicValue = measurementCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0x03);

        if (status_offset > 0)
        {
            // The status field is two bytes, low byte first; MeasurementStatusException combines
            // them as flags[1] << 8 | flags[0] for its message.
            int[] measurementFlags = new int[] {data[status_offset], data[status_offset + 1]};

		    /* check valid data
             * if systolic or diastolic value is missing and the status field value is non-zero, our measurement is invalid
		     */
            if ((measurementFlags[0] != 0) || (measurementFlags[1] != 0))
            {
                // The exception is thrown only when systolic or diastolic equals
                // VALUE_NO_DATA_FLOAT; otherwise the status bits are not used and the reading is
                // returned as valid.
                MeasurementStatusException e = new MeasurementStatusException(measurementFlags);
                if (systolicValue == BluetoothUtils.VALUE_NO_DATA_FLOAT || diastolicValue == BluetoothUtils.VALUE_NO_DATA_FLOAT)
                {
                    throw e;
                }
            }
        }

        PatientMeasurement measurement = new PatientMeasurement();
        measurement.setLocationType("home");
        measurement.setBpSystolic(systolicValue);
        measurement.setBpDiastolic(diastolicValue);

        // if flag_Bytes field set timestamp present, set the measurement time of the reading
        final Calendar cal = Calendar.getInstance();
        // With leniency off, an out-of-range device field such as month 13 makes cal.getTime()
        // throw instead of rolling over into the next year.
        cal.setLenient(false);
        if (timestampOffset > 0)
        {
            cal.set(Calendar.YEAR, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, timestampOffset));
            // The device sends months starting at 1, while Calendar counts from 0.
            cal.set(Calendar.MONTH, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, timestampOffset + 2) - 1);
            cal.set(Calendar.DAY_OF_MONTH, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, timestampOffset + 3));
            cal.set(Calendar.HOUR_OF_DAY, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, timestampOffset + 4));
            cal.set(Calendar.MINUTE, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, timestampOffset + 5));
            cal.set(Calendar.SECOND, measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, timestampOffset + 6));
        }
        // Without a timestamp the calendar still holds the current time from getInstance, so the
        // reading is stamped with the time it was parsed.
        measurement.setTime(ApiConstants.DATETIME_FORMATTER.format(cal.getTime()));

        if (pulseOffset > 0)
        {
            // The SFLOAT pulse is truncated toward zero, so 72.9 is stored as 72.
            measurement.setHeartRate((int) measurementCharacteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, pulseOffset).floatValue());
        }


        return measurement;
    }

    public static PatientMeasurement parsePulseOxMeasurement(BluetoothGattCharacteristic measurementCharacteristic, String deviceSerialNumber) throws MeasurementStatusException {
        // Byte 7 is read as the oxygen value and bytes 8 and 9 as the pulse, high byte first. For
        // example, 0x00 and 0x48 give 0 * 256 + 72 = 72.
        int pulseOx = measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

        int pulse = measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) * 256 + measurementCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);

        // Returns null rather than throwing when either field holds its invalid sentinel, so
        // callers must check for null; the throws clause is never used here.
        if (pulseOx == INVALID_PULSE_OX_VALUE || pulse == INVALID_HERAT_RATE_VALUE) {
            return null;
        }

        PatientMeasurement measurement = new PatientMeasurement();
        measurement.setPulseOx(pulseOx);
        measurement.setHeartRate(pulse);
        SourceData data = new SourceData();
        data.setDeviceSerialNumber(deviceSerialNumber);
        data.setDeviceType("nonin-3230");
        measurement.setSourceData(data);
        return measurement;
    }

    /**
     * Flags are only ever set to true, never cleared, so a device that is later unpaired still
     * counts as paired. Each match commits its own edit asynchronously with apply(). Without an
     * adapter nothing changes.
     */
    public static void updateSavedDevices(SharedPreferences sharedPreferences) {
        BluetoothAdapter globalBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (globalBluetoothAdapter != null) {
            for (BluetoothDevice device : globalBluetoothAdapter.getBondedDevices()) {
                if (device.getName() == null) continue;
                if (device.getName().contains(DEVICE_IDENTIFIER_NONIN)) {
                    sharedPreferences.edit().putBoolean(DEVICE_IDENTIFIER_NONIN, true).apply();
                }
                if (device.getName().contains(DEVICE_IDENTIFIER_AND_BP_MONITOR)) {
                    sharedPreferences.edit().putBoolean(DEVICE_IDENTIFIER_AND_BP_MONITOR, true).apply();
                }
            }
        }
    }

    public static boolean hasPairedPulseOximeter(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(DEVICE_IDENTIFIER_NONIN, false);
    }

    public static boolean hasPairedBPMonitor(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(DEVICE_IDENTIFIER_AND_BP_MONITOR, false);
    }

    /**
     * Unlike the static checks, this looks at the current bonded list on every call and ignores
     * the saved flags.
     */
    public boolean hasPairedPulsometer() {
        BluetoothAdapter globalBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (globalBluetoothAdapter != null) {
            for (BluetoothDevice pairedDevice : globalBluetoothAdapter.getBondedDevices()) {
                if (pairedDevice.getName() == null) continue;
                if (pairedDevice.getName().contains(DEVICE_IDENTIFIER_NONIN)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the seven-byte layout that parseBloodPressureMeasurement reads: a little-endian year,
     * for example 0x0102 becoming 0x02, 0x01, followed by single bytes. The month is written as
     * given, and the parser subtracts 1 from the same byte, so callers pass 1-based months.
     */
    public static byte[] formatDateTime(int year, int month, int day, int hours, int min, int sec) {
        return new byte[]{
        // year (lowest byte)
        (byte) (year & 0xFF),
        // year (remaining upper bits)
        (byte) (year >> 8), (byte) (month), (byte) (day), (byte) (hours), (byte) (min), (byte) (sec) };
    }
}
