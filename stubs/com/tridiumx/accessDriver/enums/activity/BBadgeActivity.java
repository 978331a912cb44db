/* Stand-in for the Niagara access driver's badge activities: the outcome of a swipe. */
package com.tridiumx.accessDriver.enums.activity;

public enum BBadgeActivity
{
  granted, unknownBadge, invalidPin, disabledBadge, outsideSchedule;

  public int getOrdinal() { return ordinal(); }
}
