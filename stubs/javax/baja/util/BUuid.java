/* Stand-in for the Niagara station's uuid. */
package javax.baja.util;

import java.util.UUID;

public final class BUuid
{
  private final UUID uuid;

  private BUuid(UUID uuid) { this.uuid = uuid; }

  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  @Override public boolean equals(Object o)
  {
    return o instanceof BUuid && ((BUuid) o).uuid.equals(uuid);
  }

  @Override public int hashCode() { return uuid.hashCode(); }
  @Override public String toString() { return uuid.toString(); }
}
