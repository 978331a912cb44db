/*
 * Unit tests of DoorStateTracker's event rules, calling its package-private methods directly with
 * made-up door ids and times. They check that a door's first reading of each kind gives no event,
 * that forced is derived from the strike and sensor only where no extension is marked, and that
 * held comes from tick once per opening after HELD_OPEN_MS. JUnit makes a new instance for each
 * test, so no door state carries over between tests.
 */
package z9.open.niagara.evt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

class DoorStateTrackerTest
{
  private final DoorStateTracker tracker = new DoorStateTracker();

  @Test
  void firstReadingOfEachKindIsSilent()
  {
    assertTrue(tracker.onReading("d", true, true, 0L).isEmpty());
    assertTrue(tracker.onAlarmReading("d", Boolean.TRUE, Boolean.TRUE).isEmpty());
    assertTrue(tracker.onConnectivity("d", false).isEmpty());
    DoorStateTracker.Snapshot s = tracker.snapshot("d");
    assertTrue(s.isUnlocked() && s.isOpen() && s.isForced() && s.isHeld());
    assertFalse(s.isOnline());
  }

  @Test
  void forcedIsDerivedOnlyWithoutAnExtension()
  {
    tracker.onReading("d", false, false, 0L);
    // From locked and closed, opening while still locked gives OPENED and then FORCED, because
    // onReading adds the lock and open codes before the derived alarm codes.
    assertEquals(Arrays.asList(EvtCode.EvtCode_DOOR_OPENED, EvtCode.EvtCode_DOOR_FORCED),
        tracker.onReading("d", false, true, 1L));
    assertEquals(Arrays.asList(EvtCode.EvtCode_DOOR_CLOSED, EvtCode.EvtCode_DOOR_FORCED_CLEARED),
        tracker.onReading("d", false, false, 2L));
    // Opened through the strike is no forced entry.
    assertEquals(Arrays.asList(EvtCode.EvtCode_DOOR_UNLOCKED, EvtCode.EvtCode_DOOR_OPENED),
        tracker.onReading("d", true, true, 3L));

    tracker.markAuthoritative("x", true, false);
    tracker.onReading("x", false, false, 0L);
    // The FALSE reading gives the forced alarm a first value; without it, the TRUE reading below
    // would count as a first reading and give no event.
    tracker.onAlarmReading("x", Boolean.FALSE, null);
    assertEquals(Collections.singletonList(EvtCode.EvtCode_DOOR_OPENED),
        tracker.onReading("x", false, true, 1L));
    assertEquals(Collections.singletonList(EvtCode.EvtCode_DOOR_FORCED),
        tracker.onAlarmReading("x", Boolean.TRUE, null));
  }

  @Test
  void heldComesFromTickOncePerOpeningUnlessAnExtensionSaysSo()
  {
    tracker.onReading("d", true, false, 0L);
    tracker.onReading("d", true, true, 1000L);
    // The door opened at 1000, so at 1000 + 30000 it has stood exactly HELD_OPEN_MS, which is not
    // more than it; one millisecond later it is held.
    assertTrue(tracker.tick(1000L + DoorStateTracker.HELD_OPEN_MS).isEmpty());
    assertEquals(Collections.singletonMap("d", EvtCode.EvtCode_DOOR_HELD),
        tracker.tick(1001L + DoorStateTracker.HELD_OPEN_MS));
    assertTrue(tracker.tick(5000L + DoorStateTracker.HELD_OPEN_MS).isEmpty());
    // Closing also clears the derived held, in the same list right after CLOSED.
    assertEquals(Arrays.asList(EvtCode.EvtCode_DOOR_CLOSED, EvtCode.EvtCode_DOOR_HELD_CLEARED),
        tracker.onReading("d", true, false, 6000L + DoorStateTracker.HELD_OPEN_MS));

    tracker.markAuthoritative("x", false, true);
    tracker.onReading("x", true, true, 0L);
    // Here held comes from an extension, so tick passes over x even though it has stood open past
    // the held time.
    assertFalse(tracker.tick(1L + DoorStateTracker.HELD_OPEN_MS).containsKey("x"));
  }
}
