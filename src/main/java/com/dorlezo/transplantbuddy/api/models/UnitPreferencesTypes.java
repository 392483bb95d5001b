/*
 * Holds the selectable choices for each unit preference, one OptionsContent per quantity. Its JSON
 * keys are the same as the field keys in UnitPreferences. So the entry under "weight_unit" here
 * lists the choices for the weightUnit value there, and likewise for each other quantity. Gson
 * fills the fields directly by key when deserialising.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class UnitPreferencesTypes {
  @SerializedName("weight_unit")
  private OptionsContent weightChoices;
  @SerializedName("height_unit")
  private OptionsContent heightChoices;
  @SerializedName("creatinine_unit")
  private OptionsContent creatinineChoices;
  @SerializedName("blood_glucose_unit")
  private OptionsContent bloodGlucoseChoices;
  @SerializedName("phosphate_unit")
  private OptionsContent phosphateChoices;
  @SerializedName("temperature_unit")
  private OptionsContent temperatureChoices;
  @SerializedName("distance_unit")
  private OptionsContent distanceChoices;
  @SerializedName("flow_rate_unit")
  private OptionsContent flowRateChoices;
  /**
   * Filled from the "fitness_data_source" key, which matches the fitnessDataSource field in
   * UnitPreferences.
   */
  @SerializedName("fitness_data_source")
  private OptionsContent FitnessSourceChoices;

  /**
   * Arguments follow the field order: weight, height, creatinine, blood glucose, phosphate,
   * temperature, distance, then flow rate. All of them are OptionsContent, so swapping two still
   * compiles and stores the choices under the wrong quantity.
   */
  public UnitPreferencesTypes(OptionsContent weightChoices, OptionsContent heightChoices, OptionsContent creatinineChoices, OptionsContent bloodGlucoseChoices, OptionsContent phosphateChoices, OptionsContent temperatureChoices, OptionsContent distanceChoices, OptionsContent flowRateChoices) {
    this.weightChoices = weightChoices;
    this.heightChoices = heightChoices;
    this.creatinineChoices = creatinineChoices;
    this.bloodGlucoseChoices = bloodGlucoseChoices;
    this.phosphateChoices = phosphateChoices;
    this.temperatureChoices = temperatureChoices;
    this.distanceChoices = distanceChoices;
    this.flowRateChoices = flowRateChoices;
  }

  public OptionsContent getWeightChoices() {
    return weightChoices;
  }

  public OptionsContent getHeightChoices() {
    return heightChoices;
  }

  public OptionsContent getCreatinineChoices() {
    return creatinineChoices;
  }

  public OptionsContent getBloodGlucoseChoices() {
    return bloodGlucoseChoices;
  }

  public OptionsContent getPhosphateChoices() {
    return phosphateChoices;
  }

  public OptionsContent getTemperatureChoices() {
    return temperatureChoices;
  }

  public OptionsContent getDistanceChoices() {
    return distanceChoices;
  }

  public OptionsContent getFlowRateChoices() {
    return flowRateChoices;
  }

  public OptionsContent getFitnessSourceChoices() {
    return FitnessSourceChoices;
  }
}
