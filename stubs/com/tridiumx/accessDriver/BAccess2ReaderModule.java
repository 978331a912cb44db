/* Stand-in for the Niagara access driver's two-reader module. */
package com.tridiumx.accessDriver;

import javax.baja.driver.BDevice;

public class BAccess2ReaderModule extends BDevice
{
}
