/*
 * Stand-in for the Niagara access driver's reader. A swipe sets the last-swipe properties first,
 * then fires accessValidated or accessDenied.
 */
package com.tridiumx.accessDriver;

import com.tridiumx.accessDriver.enums.BReaderType;
import com.tridiumx.accessDriver.enums.activity.BBadgeActivity;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.util.BUuid;

public class BAccessReader extends BComponent
{
  public static final Slot accessValidated = new Slot("accessValidated");
  public static final Slot accessDenied = new Slot("accessDenied");

  public BReaderType getReaderType() { return (BReaderType) get("readerType"); }

  public BBadgeActivity getLastBadgeActivity()
  {
    return (BBadgeActivity) get("lastBadgeActivity");
  }

  public String getLastBadgeRead() { return (String) get("lastBadgeRead"); }
  public BUuid getLastPersonId() { return (BUuid) get("lastPersonId"); }
  public BAbsTime getValidateTimestamp() { return (BAbsTime) get("validateTimestamp"); }
}
