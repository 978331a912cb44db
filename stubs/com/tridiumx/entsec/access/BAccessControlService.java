/*
 * Stand-in for the Niagara access control service: holds the ORION records, keyed by uuid, that
 * its sessions read.
 */
package com.tridiumx.entsec.access;

import com.tridium.orion.OrionSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAccessControlService extends BComponent
{
  public static final Type TYPE = new Type(BAccessControlService.class);

  private final Map<BUuid, Object> records = new ConcurrentHashMap<BUuid, Object>();

  public void putRecord(BUuid id, Object record) { records.put(id, record); }

  public OrionSession createSession(Context cx) { return new OrionSession(records); }
}
