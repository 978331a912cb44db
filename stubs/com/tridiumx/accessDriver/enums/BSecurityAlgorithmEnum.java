/* Stand-in for the Niagara access driver's security algorithms, the two the project reads. */
package com.tridiumx.accessDriver.enums;

public enum BSecurityAlgorithmEnum
{
  doorForced, doorHeldOpen
}
