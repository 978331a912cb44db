/* Stand-in for the Niagara access driver's alarm extension, raising one security algorithm. */
package com.tridiumx.accessDriver;

import com.tridiumx.accessDriver.enums.BSecurityAlgorithmEnum;

import javax.baja.alarm.ext.BAlarmState;
import javax.baja.sys.BComponent;

public class BAccessAlarmSourceExt extends BComponent
{
  private final BSecurityAlgorithmEnum algorithm;

  public BAccessAlarmSourceExt(BSecurityAlgorithmEnum algorithm) { this.algorithm = algorithm; }

  public BSecurityAlgorithmEnum getSecurityAlgorithm() { return algorithm; }
  public BAlarmState getAlarmState() { return (BAlarmState) get("alarmState"); }
}
