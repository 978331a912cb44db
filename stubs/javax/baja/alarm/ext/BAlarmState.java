/* Stand-in for the Niagara station's alarm state of an alarm source. */
package javax.baja.alarm.ext;

public enum BAlarmState
{
  normal, offnormal;

  public boolean isOffnormal() { return this == offnormal; }
}
