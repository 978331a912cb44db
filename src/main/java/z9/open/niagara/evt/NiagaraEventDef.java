/*
 * Immutable value for one door state event, handed to NiagaraEventListener.onDoorStateEvent. The
 * door id has the form "<stationName>/<assignment>" that OrionEventResolver also gives access
 * events, so both kinds of event can be matched to the same door.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums;

/**
 * One door state event: which door, what happened and when.
 */
public final class NiagaraEventDef
{
  private final String doorId;
  private final String doorName;
  private final SpCoreProtoEnums.EvtCode code;
  private final long timeMillis;

  public NiagaraEventDef(String doorId, String doorName, SpCoreProtoEnums.EvtCode code,
                         long timeMillis)
  {
    this.doorId = doorId; this.doorName = doorName; this.code = code;
    this.timeMillis = timeMillis;
  }

  public String getDoorId() { return doorId; }
  public String getDoorName() { return doorName; }
  public SpCoreProtoEnums.EvtCode getCode() { return code; }
  public long getTimeMillis() { return timeMillis; }
}
