/* Stand-in for the Niagara access driver's door sensor: output true is open. */
package com.tridiumx.accessDriver;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;

public class BAccessSdi extends BComponent
{
  public BStatusBoolean getOut() { return (BStatusBoolean) get("out"); }
}
