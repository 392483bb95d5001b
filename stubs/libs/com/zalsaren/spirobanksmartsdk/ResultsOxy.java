// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * Oximetry results: the app only receives the type, and the stand-in reports no oximetry.
 */
public class ResultsOxy {
}
