/* Stand-in for the Niagara access validation info that a reader's accessValidated topic carries. */
package com.tridiumx.entsec.access;

import com.tridiumx.entsec.access.history.BBadgeSwipeRecord;

import javax.baja.sys.BAbsTime;
import javax.baja.util.BUuid;

public class BAccessValidationInfo
{
  public BAbsTime time;
  private final BBadgeSwipeRecord record;
  private final BUuid readerUuid;
  private final String badgeId;

  public BAccessValidationInfo(BAbsTime time, BBadgeSwipeRecord record, BUuid readerUuid,
                               String badgeId)
  {
    this.time = time; this.record = record; this.readerUuid = readerUuid; this.badgeId = badgeId;
  }

  public BBadgeSwipeRecord getRecord() { return record; }
  public BUuid getReaderUuid() { return readerUuid; }
  public String getBadgeId() { return badgeId; }
}
