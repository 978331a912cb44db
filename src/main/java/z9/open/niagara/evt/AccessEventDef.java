package z9.open.niagara.evt;

import javax.baja.util.BUuid;

/**
 * A swipe resolved to a door: what it came to, the card presented and who swiped it.
 */
public final class AccessEventDef
{
  private final AccessActivity activity;
  private final String doorNiagaraId;
  private final String credNum;
  private final String facilityCode;
  private final Long credUnid;
  private final BUuid personUuid;
  private final long timeMillis;

  public AccessEventDef(AccessActivity activity, String doorNiagaraId, String credNum,
                        String facilityCode, Long credUnid, BUuid personUuid, long timeMillis)
  {
    this.activity = activity; this.doorNiagaraId = doorNiagaraId; this.credNum = credNum;
    this.facilityCode = facilityCode; this.credUnid = credUnid; this.personUuid = personUuid;
    this.timeMillis = timeMillis;
  }

  public boolean isGranted() { return activity == AccessActivity.GRANTED; }
  public AccessActivity getActivity() { return activity; }
  public String getDoorNiagaraId() { return doorNiagaraId; }
  public String getCredNum() { return credNum; }
  /** The facility code, or null when the card read had none. */
  public String getFacilityCode() { return facilityCode; }
  /** The credential's unid, or null for a denial or a badge id that is not a number. */
  public Long getCredUnid() { return credUnid; }
  public BUuid getPersonUuid() { return personUuid; }
  public long getTimeMillis() { return timeMillis; }
}
