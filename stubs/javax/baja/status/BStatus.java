/* Stand-in for the Niagara station's status flags. */
package javax.baja.status;

public final class BStatus
{
  /**
   * Only ok, down and fault are defined here, while Niagara's BStatus also has flags such as
   * disabled, alarm, stale, overridden and null.
   */
  public static final BStatus ok = new BStatus(0);
  public static final BStatus down = new BStatus(1);
  public static final BStatus fault = new BStatus(2);

  private final int bits;

  private BStatus(int bits) { this.bits = bits; }

  public boolean isDown() { return (bits & 1) != 0; }
  public boolean isFault() { return (bits & 2) != 0; }
}
