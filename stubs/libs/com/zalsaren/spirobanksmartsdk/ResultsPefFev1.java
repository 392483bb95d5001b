// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * Results of a PEF/FEV1 test: FEV1 in centilitres, PEF in centilitres per second.
 */
public class ResultsPefFev1 {

    private final int pef_cLs;
    private final int fev1_cL;

    public ResultsPefFev1(int pef_cLs, int fev1_cL) {
        this.pef_cLs = pef_cLs;
        this.fev1_cL = fev1_cL;
    }

    public int getPef_cLs() {
        return pef_cLs;
    }

    public int getFev1_cL() {
        return fev1_cL;
    }
}
