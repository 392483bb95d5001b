/*
 * Wraps the JSON object found under the "actions" key and exposes it as an ActionsOptions through
 * one getter.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class UnitPreferencesOptions {
  @SerializedName("actions")
  private ActionsOptions actionsOptions;

  public UnitPreferencesOptions(ActionsOptions actionsOptions) {
    this.actionsOptions = actionsOptions;
  }

  public ActionsOptions getActionsOptions() {
    return actionsOptions;
  }
}
