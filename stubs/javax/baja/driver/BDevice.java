/* Stand-in for the Niagara station's driver device; its status is the property "status". */
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;

public class BDevice extends BComponent
{
  public boolean isDown() { return ((BStatus) get("status")).isDown(); }
}
