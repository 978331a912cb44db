/*
 * Stand-in for the Niagara access driver's door: its strike, sensor and REX inputs are its
 * children, and its status is the property "status".
 */
package com.tridiumx.accessDriver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;

public class BAccessDoor extends BComponent
{
  public BAccessStrike getStrike() { return first(getChildren(BAccessStrike.class)); }
  public BAccessSdi getSensor() { return first(getChildren(BAccessSdi.class)); }
  public BAccessRex[] getExitRequests() { return getChildren(BAccessRex.class); }
  public BStatus getStatus() { return (BStatus) get("status"); }

  private static <T> T first(T[] found) { return found.length == 0 ? null : found[0]; }
}
