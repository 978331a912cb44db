/* Stand-in for the Niagara badge swipe history record. */
package com.tridiumx.entsec.access.history;

import com.tridiumx.accessDriver.enums.activity.BBadgeActivity;

import javax.baja.util.BUuid;

public class BBadgeSwipeRecord
{
  private final BUuid personId;
  private final BBadgeActivity activity;

  public BBadgeSwipeRecord(BUuid personId, BBadgeActivity activity)
  {
    this.personId = personId; this.activity = activity;
  }

  public BUuid getPersonId() { return personId; }
  public BBadgeActivity getActivity() { return activity; }
}
