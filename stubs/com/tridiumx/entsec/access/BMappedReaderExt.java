/* Stand-in for the Niagara mix-in that gives a reader its ORION uuid. */
package com.tridiumx.entsec.access;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BMappedReaderExt extends BComponent
{
  public static final Type TYPE = new Type(BMappedReaderExt.class);

  private final BUuid uuid;

  public BMappedReaderExt(BUuid uuid) { this.uuid = uuid; }

  public BUuid getUuid() { return uuid; }
}
