/* Stand-in for the Niagara access driver's door strike: output true is unlocked. */
package com.tridiumx.accessDriver;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;

public class BAccessStrike extends BComponent
{
  public BStatusBoolean getOut() { return (BStatusBoolean) get("out"); }
  public BPriorityLevel getActiveLevel() { return (BPriorityLevel) get("activeLevel"); }
}
