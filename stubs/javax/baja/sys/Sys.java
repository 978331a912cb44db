/* Stand-in for the Niagara station's Sys: the running station and the services under it. */
package javax.baja.sys;

public final class Sys
{
  private static volatile BComponent station;

  private Sys() {}

  /** Set by whoever plays the station's part. */
  public static void setStation(BComponent root) { station = root; }

  public static BComponent getStation() { return station; }

  /** The first component of that type in the station, depth first, or null. */
  public static BComponent getService(Type type) { return find(station, type); }

  private static BComponent find(BComponent c, Type type)
  {
    if (c == null || type.is(c)) return c;
    for (BComponent child : c.getChildren(BComponent.class))
    {
      BComponent found = find(child, type);
      if (found != null) return found;
    }
    return null;
  }
}
