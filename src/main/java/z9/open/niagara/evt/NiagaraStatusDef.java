package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * A door's whole status at one time: its state, its mode and the tamper state of its inputs. The
 * mode and tamper are null when they cannot be told.
 */
public final class NiagaraStatusDef
{
  private final String doorId;
  private final String doorName;
  private final DoorStateTracker.Snapshot state;
  private final SpCoreProtoData.DoorMode doorMode;
  private final SpCoreProtoEnums.TamperState tamper;
  private final long timeMillis;

  public NiagaraStatusDef(String doorId, String doorName, DoorStateTracker.Snapshot state,
                          SpCoreProtoData.DoorMode doorMode,
                          SpCoreProtoEnums.TamperState tamper, long timeMillis)
  {
    this.doorId = doorId; this.doorName = doorName; this.state = state;
    this.doorMode = doorMode; this.tamper = tamper; this.timeMillis = timeMillis;
  }

  public String getDoorId() { return doorId; }
  public String getDoorName() { return doorName; }
  public DoorStateTracker.Snapshot getState() { return state; }
  public SpCoreProtoData.DoorMode getDoorMode() { return doorMode; }
  public SpCoreProtoEnums.TamperState getTamper() { return tamper; }
  public long getTimeMillis() { return timeMillis; }
}
