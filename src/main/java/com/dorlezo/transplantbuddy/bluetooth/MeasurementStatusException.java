package com.dorlezo.transplantbuddy.bluetooth;

import java.util.Locale;

/**
 * Carries the two raw status bytes of a rejected blood pressure record, with a readable message.
 */
public class MeasurementStatusException extends Exception {

    /**
     * BODY_MOVEMENT bit is set (bit 0 of MeasurementStatus field).
     */
    public static final int FLAG_BODY_MOVEMENT = 1;

    /**
     * CUFF_FIT bit is set (bit 1 of MeasurementStatus field).
     */
    public static final int FLAG_CUFF_FIT = 2;

    /**
     * IRREGULAR_PULSE bit is set (bit 2 of MeasurementStatus field).
     */
    public static final int FLAG_IRREGULAR_PULSE = 4;

    /**
     * Combined mask of bits 3 and 4 of MeasurementStatus field.
     */
    public static final int FLAG_PULSE_RANGE = 3 << 3;

    /**
     * PULSE_RANGE_WITHIN flag within range mask
     */
    public static final int PULSE_RANGE_WITHIN = 0;

    /**
     * PULSE_RANGE_ABOVE flag (bit 3 of MeasurementStatus field).
     */
    public static final int PULSE_RANGE_ABOVE = 1 << 3;

    /**
     * PULSE_RANGE_UNDER flag (bit 4 of MeasurementStatus field).
     */
    public static final int PULSE_RANGE_UNDER = 2 << 3;

    /**
     * IMPROPER_POSITION bit is set (bit 5 of MeasurementStatus field).
     */
    public static final int FLAG_POSITION_DETECTION = 1 << 5;

    private final int[] flags;

    public MeasurementStatusException(int[] flags) {
        // The message is built from the argument, since super() must run before the field is set.
        super(parseErrorMessage(flags));
        this.flags = flags;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible here.
     */
    public int[] getFlags()
    {
        return flags;
    }

    /**
     * parses flag_Bytes values
     * @param flags
     *     status flag_Bytes values
     * @return
     *     error message
     */
    protected static String parseErrorMessage(int[] flags)
    {
        // Only one cause is reported, by priority: cuff, movement, irregular pulse, position, then
        // pulse range. If only flags[1] is non-zero, the text stays "Unknown error".
        String message = "Unknown error";

        // check for existing errors
        if ((flags[0] & FLAG_CUFF_FIT) == FLAG_CUFF_FIT)
        {
            message = "Cuff too loose";
        }
        else if ((flags[0] & FLAG_BODY_MOVEMENT) == FLAG_BODY_MOVEMENT)
        {
            message = "Body movement during measurement";
        }
        else if ((flags[0] & FLAG_IRREGULAR_PULSE) == FLAG_IRREGULAR_PULSE)
        {
            message = "Irregular pulse detected";
        }
        else if ((flags[0] & FLAG_POSITION_DETECTION) == FLAG_POSITION_DETECTION)
        {
            message = "Improper measurement position";
        }
        else
        {
            // check for pulse rate range
            int pulseRateRange = flags[0] & FLAG_PULSE_RANGE;
            if (pulseRateRange > 0)
            {
                switch (pulseRateRange)
                {
                    case PULSE_RANGE_ABOVE:
                        message = "Pulse rate exceeds upper limit";
                        break;

                    case PULSE_RANGE_UNDER:
                        message = "Pulse rate less than lower limit";
                        break;

                    default:
                        // Both range bits set gives (0x18 >> 3) = 3.
                        message = String.format(Locale.ENGLISH, "Unkown pulse rate error (%d)", pulseRateRange >> 3);
                        break;
                }
            }
        }

        // return result
        long flagValue = flags[1];
        // flag_Bytes[1] (upper bytes) has to be shifted into adequate position
        flagValue <<= 8;
        // For flags {0x02, 0x01} this gives "Cuff too loose (0x102)".
        flagValue |= flags[0];

        return String.format(Locale.ENGLISH, "%s (%#x)", message, flagValue);
    }
}
