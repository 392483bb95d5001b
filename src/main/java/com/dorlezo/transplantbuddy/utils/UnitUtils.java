package com.dorlezo.transplantbuddy.utils;

import java.text.NumberFormat;

/**
 * Conversions between the units the server stores (kg, cm, km, L/min, µmol/L creatinine, °C,
 * mmol/L phosphate and blood glucose) and the unit codes of the user's unit preferences (weight
 * "lb"/"st", height "ft", distance "mi", flow rate "L/s", "mg/dL" for the lab values, "°F" or "F").
 * Any other or missing code means the stored unit. The create*String methods give display text in
 * the user's unit; a missing value shows as "-".
 */
public class UnitUtils {
    private static final float KG_PER_LB = 0.45359237f;
    private static final float CM_PER_INCH = 2.54f;
    private static final float KM_PER_MILE = 1.609344f;
    private static final float CREATININE_UMOL_PER_MG_DL = 88.4f;
    private static final float PHOSPHATE_MG_DL_PER_MMOL = 3.097f;
    private static final float GLUCOSE_MG_DL_PER_MMOL = 18.016f;

    private static boolean isMgDl(String unit) {
        return "mg/dL".equalsIgnoreCase(unit);
    }

    private static boolean isFahrenheit(String unit) {
        return unit != null && unit.endsWith("F");
    }

    private static String orDefault(String unit, String defaultUnit) {
        return unit == null || unit.isEmpty() ? defaultUnit : unit;
    }

    private static String format(Float value, int fractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(fractionDigits);
        format.setGroupingUsed(false);
        return format.format(value);
    }

    // weight

    /** "lb": {pounds}; "st": {stones with fraction, pounds beyond the whole stones}; else {kg}. */
    public static float[] convertFromDefaultWeight(float kg, String unit) {
        float pounds = kg / KG_PER_LB;
        if ("lb".equals(unit)) {
            return new float[]{pounds};
        }
        if ("st".equals(unit)) {
            float stones = pounds / 14f;
            return new float[]{stones, pounds - 14f * (int) stones};
        }
        return new float[]{kg};
    }

    /** value is in pounds for "lb", in stones for "st", else in kg. */
    public static float convertToDefaultWeight(float value, String unit) {
        if ("lb".equals(unit)) {
            return value * KG_PER_LB;
        }
        if ("st".equals(unit)) {
            return value * 14f * KG_PER_LB;
        }
        return value;
    }

    public static float convertStonesToKilograms(int stones, int pounds) {
        return (stones * 14 + pounds) * KG_PER_LB;
    }

    /** "70.5 kg", "155.4 lbs" or, rounded to whole pounds, "11 st 1 lb". */
    public static String createWeightString(Float kg, String unit) {
        if (kg == null) {
            return "-";
        }
        if ("st".equals(unit)) {
            int pounds = Math.round(kg / KG_PER_LB);
            return (pounds / 14) + " st " + (pounds % 14) + " lb";
        }
        return format(convertFromDefaultWeight(kg, unit)[0], 1) + ("lb".equals(unit) ? " lbs" : " kg");
    }

    // height

    /** "ft": {whole feet, inches to one decimal}; else {cm}. */
    public static float[] convertFromDefaultHeight(Float cm, String unit) {
        if (!"ft".equals(unit)) {
            return new float[]{cm};
        }
        float inches = Math.round(cm / CM_PER_INCH * 10f) / 10f;
        int feet = (int) (inches / 12f);
        return new float[]{feet, Math.round((inches - feet * 12f) * 10f) / 10f};
    }

    public static float convertFeetToCentimeters(float feet, float inches) {
        return (feet * 12f + inches) * CM_PER_INCH;
    }

    // distance

    public static float convertToDefaultDistance(float value, String unit) {
        return "mi".equals(unit) ? value * KM_PER_MILE : value;
    }

    /** The number alone in the user's unit, as the edit dialog takes it back; null gives "". */
    public static String createDistanceString(Float km, String unit) {
        if (km == null) {
            return "";
        }
        return format("mi".equals(unit) ? km / KM_PER_MILE : km, 2);
    }

    public static String createDistanceStringWithUnit(Float km, String unit) {
        return km == null ? "-" : createDistanceString(km, unit) + " " + orDefault(unit, "km");
    }

    // flow rate

    public static float convertFromDefaultFlowRate(float litresPerMinute, String unit) {
        return "L/s".equals(unit) ? litresPerMinute / 60f : litresPerMinute;
    }

    public static float convertToDefaultFlowRate(float value, String unit) {
        return "L/s".equals(unit) ? value * 60f : value;
    }

    /** The number alone; callers add the unit. */
    public static String createFlowRateString(Float litresPerMinute, String unit) {
        return litresPerMinute == null ? "-" : format(convertFromDefaultFlowRate(litresPerMinute, unit), 2);
    }

    // creatinine

    public static float convertFromDefaultCreatinine(float umolPerLitre, String unit) {
        return isMgDl(unit) ? umolPerLitre / CREATININE_UMOL_PER_MG_DL : umolPerLitre;
    }

    public static float convertToDefaultCreatinine(float value, String unit) {
        return isMgDl(unit) ? value * CREATININE_UMOL_PER_MG_DL : value;
    }

    public static String createCreatinineString(Float umolPerLitre, String unit) {
        return umolPerLitre == null ? "-"
                : format(convertFromDefaultCreatinine(umolPerLitre, unit), 2) + " " + orDefault(unit, "µmol/L");
    }

    // temperature

    public static float convertFromDefaultTemperature(float celsius, String unit) {
        return isFahrenheit(unit) ? celsius * 9f / 5f + 32f : celsius;
    }

    public static float convertToDefaultTemperature(float value, String unit) {
        return isFahrenheit(unit) ? (value - 32f) * 5f / 9f : value;
    }

    public static String createTemperatureString(Float celsius, String unit) {
        return celsius == null ? "-"
                : format(convertFromDefaultTemperature(celsius, unit), 1) + " " + orDefault(unit, "°C");
    }

    // phosphate

    public static float convertFromDefaultPhosphate(float mmolPerLitre, String unit) {
        return isMgDl(unit) ? mmolPerLitre * PHOSPHATE_MG_DL_PER_MMOL : mmolPerLitre;
    }

    public static float convertToDefaultPhosphate(float value, String unit) {
        return isMgDl(unit) ? value / PHOSPHATE_MG_DL_PER_MMOL : value;
    }

    public static String createPhosphateString(Float mmolPerLitre, String unit) {
        return mmolPerLitre == null ? "-"
                : format(convertFromDefaultPhosphate(mmolPerLitre, unit), 2) + " " + orDefault(unit, "mmol/L");
    }

    // blood glucose

    public static float convertToDefaultBloodGlucose(float value, String unit) {
        return isMgDl(unit) ? value / GLUCOSE_MG_DL_PER_MMOL : value;
    }
}
