/* Stand-in for the ORION reader record: the station and door assignment of a reader. */
package com.tridiumx.entsec.access.orion;

import javax.baja.sys.Type;

public class BAccReaderRec
{
  public static final Type ORION_TYPE = new Type(BAccReaderRec.class);

  private final String stationName;
  private final String assignment;

  public BAccReaderRec(String stationName, String assignment)
  {
    this.stationName = stationName; this.assignment = assignment;
  }

  public String getStationName() { return stationName; }
  public String getAssignment() { return assignment; }
}
