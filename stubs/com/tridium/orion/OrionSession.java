/* Stand-in for an ORION session: reads the records the access control service holds. */
package com.tridium.orion;

import java.util.Map;

import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class OrionSession
{
  private final Map<BUuid, Object> records;

  public OrionSession(Map<BUuid, Object> records) { this.records = records; }

  /** The record with that uuid, or null when there is none of that type. */
  public Object read(Type type, BUuid id)
  {
    Object rec = id == null ? null : records.get(id);
    return type.is(rec) ? rec : null;
  }

  /** Nothing is held open in the stand-in. */
  public void close() {}
}
