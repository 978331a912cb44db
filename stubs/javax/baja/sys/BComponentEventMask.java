/* Stand-in for the Niagara station's event mask: the event ids a subscriber is handed. */
package javax.baja.sys;

public final class BComponentEventMask
{
  private final int bits;

  private BComponentEventMask(int bits) { this.bits = bits; }

  public static BComponentEventMask make(int[] ids)
  {
    int bits = 0;
    for (int id : ids) bits |= 1 << id;
    return new BComponentEventMask(bits);
  }

  boolean includes(int id) { return (bits & (1 << id)) != 0; }
}
