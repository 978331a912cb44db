/* Stand-in for the Niagara access driver's request-to-exit input. */
package com.tridiumx.accessDriver;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;

public class BAccessRex extends BComponent
{
  public BStatusBoolean getOut() { return (BStatusBoolean) get("out"); }
}
