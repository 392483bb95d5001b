// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * Results of an FVC test: volumes in centilitres, flows in centilitres per second.
 */
public class ResultsFvc {

    private final int fvc_cL;
    private final int fev1_cL;
    private final int fev6_cl;
    private final int pef_cLs;
    private final int fef2575_cLs;

    public ResultsFvc(int fvc_cL, int fev1_cL, int fev6_cl, int pef_cLs, int fef2575_cLs) {
        this.fvc_cL = fvc_cL;
        this.fev1_cL = fev1_cL;
        this.fev6_cl = fev6_cl;
        this.pef_cLs = pef_cLs;
        this.fef2575_cLs = fef2575_cLs;
    }

    public int getFvc_cL() {
        return fvc_cL;
    }

    public int getFev1_cL() {
        return fev1_cL;
    }

    public int getFev6_cl() {
        return fev6_cl;
    }

    public int getPef_cLs() {
        return pef_cLs;
    }

    public int getFef2575_cLs() {
        return fef2575_cLs;
    }

    /** FEV1 as a percentage of FVC; 0 when no FVC was measured. */
    public float getFev1_Fvc_pcnt() {
        return fvc_cL == 0 ? 0f : 100f * fev1_cL / fvc_cL;
    }
}
