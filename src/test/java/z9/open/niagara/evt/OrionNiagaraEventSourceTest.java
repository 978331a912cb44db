/*
 * Integration tests of OrionNiagaraEventSource. Each test builds a small station: an access
 * control service, a door with strike, sensor, rex, a forced alarm extension on the sensor and a
 * reader with an ORION record, and a two-reader module. It then starts the source with a listener
 * that queues every callback, changes properties and waits on the queue. Log lines from the
 * "z9open.events" logger go into the same queue, so a test can tell what was logged before or
 * after a callback. buildStation resets the values and installs the station before each test, and
 * stopSource stops the source and detaches the handler afterwards.
 */
package z9.open.niagara.evt;

import static org.junit.jupiter.api.Assertions.*;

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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.alarm.ext.BAlarmState;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.spcore.proto.SpCoreProtoEnums.CredentialMode;
import z9.spcore.proto.SpCoreProtoEnums.DoorModeStaticState;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;
import z9.spcore.proto.SpCoreProtoEnums.TamperState;

/** Drives the source through a stand-in station, as the rest of the module would. */
class OrionNiagaraEventSourceTest
{
  /**
   * The off and on values for boolean outputs, both with ok status.
   */
  private static final BStatusBoolean OFF = new BStatusBoolean(false, BStatus.ok);
  private static final BStatusBoolean ON = new BStatusBoolean(true, BStatus.ok);

  /** Every callback and every log line, in the order they came. */
  private final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
  /**
   * Puts each log message into seen, so log lines and callbacks share one queue in the order they
   * arrive.
   */
  private final Handler logLines = new Handler()
  {
    @Override public void publish(LogRecord r) { seen.add(r.getMessage()); }
    @Override public void flush() {}
    @Override public void close() {}
  };
  private final OrionNiagaraEventSource source = new OrionNiagaraEventSource();
  private final BComponent station = new BComponent();
  private final BAccessControlService acs = station.add("acs", new BAccessControlService());
  private final BAccessDoor door = station.add("door", new BAccessDoor());
  private final BAccessStrike strike = door.add("strike", new BAccessStrike());
  private final BAccessSdi sensor = door.add("sensor", new BAccessSdi());
  private final BAccessRex rex = door.add("rex", new BAccessRex());
  /**
   * The forced extension sits on the sensor, and the forced tests expect the door's forced alarm
   * to come from it.
   */
  private final BAccessAlarmSourceExt forcedExt =
      sensor.add("forced", new BAccessAlarmSourceExt(BSecurityAlgorithmEnum.doorForced));
  private final BUuid readerUuid = BUuid.make();
  /**
   * Field initialisers run top to bottom, so acs and door exist before reader() adds the reader
   * and puts its record.
   */
  private final BAccessReader reader = reader(door, readerUuid, "Front");
  private final BAccess2ReaderModule module =
      station.add("net", new BAccessNetwork()).add("m1", new BAccess2ReaderModule());

  @BeforeEach
  void buildStation()
  {
    door.set("status", BStatus.ok);
    strike.set("out", OFF);
    sensor.set("out", OFF);
    rex.set("out", OFF);
    forcedExt.set("alarmState", BAlarmState.normal);
    reader.set("readerType", BReaderType.cardAndPin);
    module.set("status", BStatus.ok);
    Sys.setStation(station);
    // The handler is added for each test and removed in stopSource; without the removal, handlers
    // would pile up on the shared logger and repeat messages.
    Logger.getLogger("z9open.events").addHandler(logLines);
  }

  @AfterEach
  void stopSource()
  {
    // afterStopASwipeReachesNobody has already stopped the source, so stop runs twice in that
    // test.
    source.stop();
    Logger.getLogger("z9open.events").removeHandler(logLines);
  }

  /** A reader on that parent, with an ORION record naming the assignment. */
  private BAccessReader reader(BComponent parent, BUuid uuid, String assignment)
  {
    // The slot name is fixed, so each parent in these tests gets only one reader.
    BAccessReader r = parent.add("reader", new BAccessReader());
    r.add("orion", new BMappedReaderExt(uuid));
    // The station name "S1" plus the assignment gives door ids such as "S1/Front".
    acs.putRecord(uuid, new BAccReaderRec("S1", assignment));
    return r;
  }

  private void start()
  {
    source.start(new NiagaraEventListener()
    {
      @Override public void onAccessEvent(AccessEventDef e) { seen.add(e); }
      @Override public void onDoorStateEvent(NiagaraEventDef e) { seen.add(e); }
      @Override public void onDoorStatus(NiagaraStatusDef s) { seen.add(s); }
      @Override public void onSubcontrollerStatus(SubcontrollerStatusDef s) { seen.add(s); }
    });
  }

  /** The next callback or log line of that type; others before it are passed over. */
  private <T> T next(Class<T> type) throws InterruptedException
  {
    while (true)
    {
      // Waits up to 5 seconds for each item, so a callback that never comes fails the test rather
      // than hanging it.
      Object o = seen.poll(5, TimeUnit.SECONDS);
      assertNotNull(o, "no " + type.getSimpleName() + " came");
      if (type.isInstance(o)) return type.cast(o);
    }
  }

  private void deny(BAccessReader r, String rawCard)
  {
    r.set("lastBadgeActivity", BBadgeActivity.invalidPin);
    r.set("lastBadgeRead", rawCard);
    r.set("lastPersonId", BUuid.make());
    r.set("validateTimestamp", BAbsTime.make(5000L));
    // Fired with no payload after the last-swipe properties are set, with the validation time at
    // 5000 ms.
    r.fire(BAccessReader.accessDenied, null);
  }

  @Test
  void startPrimesModuleAndDoorStatus() throws Exception
  {
    start();
    // Start reports the module before the door status; the id is the module's slot path under the
    // network.
    SubcontrollerStatusDef sub = next(SubcontrollerStatusDef.class);
    assertEquals("slot:/net/m1", sub.getId());
    assertEquals(Boolean.TRUE, sub.getOnline());
    NiagaraStatusDef status = next(NiagaraStatusDef.class);
    assertEquals("S1/Front", status.getDoorId());
    assertTrue(status.getState().isOnline());
    assertFalse(status.getState().isUnlocked());
    // A cardAndPin reader gives CARD_AND_PIN, and the door's inputs have ok status, so tamper is
    // NORMAL.
    assertEquals(CredentialMode.CredentialMode_CARD_AND_PIN,
        status.getDoorMode().getCredentialMode());
    assertEquals(TamperState.TamperState_NORMAL, status.getTamper());
  }

  @Test
  void grantedSwipeReachesTheListener() throws Exception
  {
    start();
    BUuid person = BUuid.make();
    reader.fire(BAccessReader.accessValidated, new BAccessValidationInfo(BAbsTime.make(7000L),
        new BBadgeSwipeRecord(person, BBadgeActivity.granted), readerUuid, "1001"));
    AccessEventDef ev = next(AccessEventDef.class);
    assertTrue(ev.isGranted());
    assertEquals("S1/Front", ev.getDoorNiagaraId());
    assertEquals("1001", ev.getCredNum());
    // The badge id "1001" is a number, so it is also the unid; the time comes from the validation
    // info's 7000 ms.
    assertEquals(Long.valueOf(1001L), ev.getCredUnid());
    assertEquals(person, ev.getPersonUuid());
    assertEquals(7000L, ev.getTimeMillis());
  }

  @Test
  void deniedSwipeCarriesTheReadersLastActivityAndCard() throws Exception
  {
    start();
    deny(reader, "42:1002");
    AccessEventDef ev = next(AccessEventDef.class);
    assertFalse(ev.isGranted());
    assertEquals(AccessActivity.INVALID_PIN, ev.getActivity());
    // "42:1002" splits into facility code 42 and card 1002, and a denial gets no unid.
    assertEquals("42", ev.getFacilityCode());
    assertEquals("1002", ev.getCredNum());
    assertNull(ev.getCredUnid());
  }

  @Test
  void swipeOnReaderWithNoRecordIsLoggedAndNotRelayed() throws Exception
  {
    BAccessReader lobby = station.add("lobby", new BAccessReader());
    lobby.add("orion", new BMappedReaderExt(BUuid.make()));
    start();
    // Clears the start-up callbacks, so the first item after the swipe has to be the log line.
    seen.clear();
    deny(lobby, "1002");
    // The log line is the first thing that comes, so no access event came before it.
    assertTrue(((String) next(Object.class)).startsWith("swipe not relayed"));
  }

  @Test
  void doorChangeGivesItsEventsAndStatus() throws Exception
  {
    start();
    strike.set("out", ON);
    sensor.set("out", ON);
    // Switching the strike before the sensor gives UNLOCKED and then OPENED, and the status comes
    // after both.
    assertEquals(EvtCode.EvtCode_DOOR_UNLOCKED, next(NiagaraEventDef.class).getCode());
    assertEquals(EvtCode.EvtCode_DOOR_OPENED, next(NiagaraEventDef.class).getCode());
    NiagaraStatusDef status = next(NiagaraStatusDef.class);
    assertTrue(status.getState().isUnlocked() && status.getState().isOpen());
    door.set("status", BStatus.down);
    // The door's own status going down gives DOOR_OFFLINE.
    assertEquals(EvtCode.EvtCode_DOOR_OFFLINE, next(NiagaraEventDef.class).getCode());
  }

  @Test
  void forcedComesFromTheExtensionWhereTheDoorHasOne() throws Exception
  {
    start();
    sensor.set("out", ON);
    assertEquals(EvtCode.EvtCode_DOOR_OPENED, next(NiagaraEventDef.class).getCode());
    // The door opens while locked, yet no forced is derived, because the extension decides; only
    // its offnormal state raises FORCED.
    assertFalse(next(NiagaraStatusDef.class).getState().isForced());
    forcedExt.set("alarmState", BAlarmState.offnormal);
    assertEquals(EvtCode.EvtCode_DOOR_FORCED, next(NiagaraEventDef.class).getCode());
  }

  @Test
  void moduleGoingDownGoesOffline() throws Exception
  {
    start();
    seen.clear();
    module.set("status", BStatus.down);
    assertEquals(Boolean.FALSE, next(SubcontrollerStatusDef.class).getOnline());
  }

  @Test
  void tickRaisesHeldOnceTheDoorStoodOpenPastTheHeldTime() throws Exception
  {
    start();
    sensor.set("out", ON);
    assertEquals(EvtCode.EvtCode_DOOR_OPENED, next(NiagaraEventDef.class).getCode());
    // A real wait past HELD_OPEN_MS, so this test takes more than 30 seconds.
    Thread.sleep(DoorStateTracker.HELD_OPEN_MS + 100);
    seen.clear();
    source.tickDoorStates();
    // poll does not wait here, so the test expects tickDoorStates to deliver on the calling thread
    // before it returns.
    NiagaraEventDef held = (NiagaraEventDef) seen.poll();
    assertEquals(EvtCode.EvtCode_DOOR_HELD, held.getCode());
    // The door name is the reader's assignment "Front", not the door's slot name.
    assertEquals("Front", held.getDoorName());
    source.tickDoorStates();
    // A second tick adds nothing, because held is raised once an opening.
    assertTrue(seen.isEmpty());
  }

  @Test
  void afterStopASwipeReachesNobody() throws Exception
  {
    start();
    source.stop();
    seen.clear();
    deny(reader, "1002");
    // Half a second with nothing arriving counts as nothing delivered after stop.
    assertNull(seen.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  void doorModeIsTheStaticStateWhileTheStrikeIsOverridden() throws Exception
  {
    start();
    seen.clear();
    // An active level of 8 is expected to give a static state; with the strike's out off, that
    // state is LOCKED.
    strike.set("activeLevel", BPriorityLevel.make(8));
    NiagaraStatusDef status = next(NiagaraStatusDef.class);
    assertTrue(status.getDoorMode().hasStaticState());
    assertEquals(DoorModeStaticState.DoorModeStaticState_LOCKED,
        status.getDoorMode().getStaticState());
    // At the fallback level the reader's credential mode is back.
    strike.set("activeLevel", BPriorityLevel.make(BPriorityLevel.FALLBACK));
    status = next(NiagaraStatusDef.class);
    assertFalse(status.getDoorMode().hasStaticState());
    assertEquals(CredentialMode.CredentialMode_CARD_AND_PIN,
        status.getDoorMode().getCredentialMode());
  }

  @Test
  void tamperRollsUpTheDoorsInputs() throws Exception
  {
    // The faulted rex is expected to make the Front door's tamper TAMPER.
    rex.set("out", new BStatusBoolean(false, BStatus.fault));
    // This door has a strike and a reader but no sensor or rex, and its tamper is expected to be
    // null.
    BAccessDoor bare = station.add("bare", new BAccessDoor());
    bare.add("strike", new BAccessStrike()).set("out", OFF);
    reader(bare, BUuid.make(), "Bare");
    start();
    for (int i = 0; i < 2; i++)
    {
      NiagaraStatusDef status = next(NiagaraStatusDef.class);
      // The two statuses are checked in either order, so the expected tamper is picked by door id.
      assertEquals(status.getDoorId().equals("S1/Front") ? TamperState.TamperState_TAMPER : null,
          status.getTamper());
    }
  }
}
