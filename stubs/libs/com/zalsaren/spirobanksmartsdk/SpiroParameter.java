// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * One spirometry parameter, named by its numeric code, with its predicted value.
 */
public class SpiroParameter {

    private final int code;
    private final double predictedValue;

    public SpiroParameter(int code, double predictedValue) {
        this.code = code;
        this.predictedValue = predictedValue;
    }

    public int getCODE() {
        return code;
    }

    public double getPredictedValue() {
        return predictedValue;
    }
}
