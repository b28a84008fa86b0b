/*
 * Holds the last-position response; Gson maps "position_date" to positionDate and every other
 * field by name.
 */
package com.sytaren.alerty.retrofit;

import com.google.gson.annotations.SerializedName;

public class LastPositionResult {
  @SerializedName("position_date")
  public String positionDate;
  public int ago;
  public double latitude;
  public double longitude;
  public int active;
}
