/*
 * Plays the station's part, as the rest of the module would: builds a small station in the
 * stand-in, starts the event source with a listener that prints every callback, then swipes,
 * changes the door and the module, ticks once the door has stood open past the held-open time,
 * and stops.
 */
package z9.open.niagara.example;

import com.tridiumx.accessDriver.BAccess2ReaderModule;
import com.tridiumx.accessDriver.BAccessAlarmSourceExt;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessNetwork;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.accessDriver.BAccessRex;
import com.tridiumx.accessDriver.BAccessSdi;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.accessDriver.enums.BReaderType;
import com.tridiumx.accessDriver.enums.BSecurityAlgorithmEnum;
import com.tridiumx.accessDriver.enums.activity.BBadgeActivity;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.BAccessValidationInfo;
import com.tridiumx.entsec.access.BMappedReaderExt;
import com.tridiumx.entsec.access.history.BBadgeSwipeRecord;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import javax.baja.alarm.ext.BAlarmState;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import z9.open.niagara.evt.AccessEventDef;
import z9.open.niagara.evt.DoorStateTracker;
import z9.open.niagara.evt.NiagaraEventDef;
import z9.open.niagara.evt.NiagaraEventListener;
import z9.open.niagara.evt.NiagaraStatusDef;
import z9.open.niagara.evt.OrionNiagaraEventSource;
import z9.open.niagara.evt.SubcontrollerStatusDef;

public final class StationExample
{
  /**
   * Everything runs on the calling thread. The sleep makes a run last a little over HELD_OPEN_MS
   * plus one second, and that sleep is the only source of InterruptedException.
   */
  public static void main(String[] args) throws InterruptedException
  {
    // Outputs at rest and active, both with ok status; every input starts off, and later only the
    // strike and sensor are switched on.
    BStatusBoolean off = new BStatusBoolean(false, BStatus.ok);
    BStatusBoolean on = new BStatusBoolean(true, BStatus.ok);
    BComponent station = new BComponent();
    BAccessControlService acs = station.add("AccessControl", new BAccessControlService());
    BAccessDoor door = station.add("FrontDoor", new BAccessDoor());
    door.set("status", BStatus.ok);
    BAccessStrike strike = door.add("strike", new BAccessStrike());
    strike.set("out", off);
    BAccessSdi sensor = door.add("sensor", new BAccessSdi());
    sensor.set("out", off);
    door.add("rex", new BAccessRex()).set("out", off);
    // The door's forced alarm extension starts normal, so the door begins with no forced alarm.
    door.add("forced", new BAccessAlarmSourceExt(BSecurityAlgorithmEnum.doorForced))
        .set("alarmState", BAlarmState.normal);
    BAccessReader reader = door.add("reader", new BAccessReader());
    // One uuid links the reader's mapped extension to its ORION record, and the record's station
    // name and assignment give the door id "Station1/Front Door".
    BUuid readerUuid = BUuid.make();
    reader.add("orion", new BMappedReaderExt(readerUuid));
    // This reader type is expected to show as the CARD_AND_PIN credential mode in the door's
    // status.
    reader.set("readerType", BReaderType.cardAndPin);
    acs.putRecord(readerUuid, new BAccReaderRec("Station1", "Front Door"));
    // A reader on no door still reports swipes, but maps no door state.
    station.add("lobbyReader", new BAccessReader())
        .add("orion", new BMappedReaderExt(BUuid.make()));
    BAccess2ReaderModule module = station.add("AccessNetwork", new BAccessNetwork())
        .add("module1", new BAccess2ReaderModule());
    module.set("status", BStatus.ok);
    // The station is installed before the source starts, as the tests also do, because start
    // reports the state of the module and doors it finds there.
    Sys.setStation(station);

    OrionNiagaraEventSource source = new OrionNiagaraEventSource();
    // After start, the listener first gets the module's status and then the door's status, before
    // any swipe.
    source.start(new PrintingListener());

    BBadgeSwipeRecord grant = new BBadgeSwipeRecord(BUuid.make(), BBadgeActivity.granted);
    // For a grant, the badge id "1001" is both the card number and the credential unid 1001, and
    // there is no facility code.
    reader.fire(BAccessReader.accessValidated, new BAccessValidationInfo(
        BAbsTime.make(System.currentTimeMillis()), grant, readerUuid, "1001"));

    // A denial is read from the reader's last-swipe properties.
    reader.set("lastBadgeActivity", BBadgeActivity.invalidPin);
    // This card splits at the colon into facility code 42 and card 1002, and the denial carries no
    // unid.
    reader.set("lastBadgeRead", "42:1002");
    reader.set("lastPersonId", BUuid.make());
    reader.set("validateTimestamp", BAbsTime.make(System.currentTimeMillis()));
    // The denial has no payload, so the last-swipe properties must be set before the fire.
    reader.fire(BAccessReader.accessDenied, null);

    // Setting the strike before the sensor gives DOOR_UNLOCKED and then DOOR_OPENED; the door
    // opens unlocked, so no forced event is derived.
    strike.set("out", on);
    sensor.set("out", on);
    // A module going down is expected to report its subcontroller as offline.
    module.set("status", BStatus.down);

    // The door is left open; the tracker raises held once it has stood open that long.
    Thread.sleep(DoorStateTracker.HELD_OPEN_MS + 1000);
    // This tick raises DOOR_HELD once for this opening; a second tick would add nothing while the
    // door stays open.
    source.tickDoorStates();
    source.stop();
  }

  private static final class PrintingListener implements NiagaraEventListener
  {
    @Override
    public void onAccessEvent(AccessEventDef e)
    {
      System.out.println("access " + (e.isGranted() ? "granted" : "denied") + " ("
          + e.getActivity() + ") at " + e.getDoorNiagaraId() + ": card " + e.getCredNum()
          + ", facility code " + e.getFacilityCode() + ", credential " + e.getCredUnid());
    }

    @Override
    public void onDoorStateEvent(NiagaraEventDef e)
    {
      System.out.println("door event at " + e.getDoorId() + ": " + e.getCode());
    }

    @Override
    public void onDoorStatus(NiagaraStatusDef s)
    {
      DoorStateTracker.Snapshot st = s.getState();
      // The printed mode is the static state when one is set, otherwise the credential mode, and
      // null when the status has no mode.
      Object mode = s.getDoorMode() == null ? null
          : s.getDoorMode().hasStaticState() ? s.getDoorMode().getStaticState()
          : s.getDoorMode().getCredentialMode();
      System.out.println("door status of " + s.getDoorId() + ": unlocked " + st.isUnlocked()
          + ", open " + st.isOpen() + ", forced " + st.isForced() + ", held " + st.isHeld()
          + ", online " + st.isOnline() + ", mode " + mode + ", tamper " + s.getTamper());
    }

    @Override
    public void onSubcontrollerStatus(SubcontrollerStatusDef s)
    {
      // getOnline is a Boolean, so this can print null.
      System.out.println("subcontroller " + s.getName() + " (" + s.getId() + ") online "
          + s.getOnline());
    }
  }
}
