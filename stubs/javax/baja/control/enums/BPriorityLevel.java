/* Stand-in for the Niagara station's priority level: 1 to 16 override, then the fallback. */
package javax.baja.control.enums;

public final class BPriorityLevel
{
  public static final int FALLBACK = 17;

  private final int ordinal;

  private BPriorityLevel(int ordinal) { this.ordinal = ordinal; }

  public static BPriorityLevel make(int ordinal) { return new BPriorityLevel(ordinal); }

  public int getOrdinal() { return ordinal; }
}
