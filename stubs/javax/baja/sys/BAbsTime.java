/* Stand-in for the Niagara station's absolute time. */
package javax.baja.sys;

public final class BAbsTime
{
  private final long millis;

  private BAbsTime(long millis) { this.millis = millis; }

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public long getMillis() { return millis; }
}
