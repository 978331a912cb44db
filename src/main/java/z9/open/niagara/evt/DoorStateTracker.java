package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

/**
 * Keeps each door's last known lock, open, alarm and online state, keyed by door id, and turns
 * new readings into the door state events that changed it. A door's first reading of each kind
 * only sets its state. The source calls it from several threads, so every method is synchronized.
 */
public final class DoorStateTracker
{
  /** How long a door may stand open before it is held, where no extension says so. */
  public static final long HELD_OPEN_MS = 30000L;

  /** Insertion order keeps tick() results in the order the doors were first seen. */
  private final Map<String, Door> doors = new LinkedHashMap<String, Door>();

  /**
   * Which alarms come from an alarm extension; the tracker derives the others from the strike
   * and sensor.
   */
  synchronized void markAuthoritative(String doorId, boolean hasForcedExt, boolean hasHeldExt)
  {
    Door d = door(doorId);
    d.forcedAuthoritative = hasForcedExt;
    d.heldAuthoritative = hasHeldExt;
  }

  /** Lock and open events, then the forced and held events the change derives. */
  synchronized List<EvtCode> onReading(String doorId, boolean unlocked, boolean open, long now)
  {
    List<EvtCode> out = new ArrayList<EvtCode>();
    Door d = door(doorId);
    Boolean wasOpen = d.open;
    d.unlocked = change(d.unlocked, unlocked,
        EvtCode.EvtCode_DOOR_UNLOCKED, EvtCode.EvtCode_DOOR_LOCKED, out);
    d.open = change(d.open, open, EvtCode.EvtCode_DOOR_OPENED, EvtCode.EvtCode_DOOR_CLOSED, out);
    if (wasOpen != null && wasOpen.booleanValue() != open)
    {
      // Opening while locked is forced; closing clears it, and clears a derived held too.
      if (!d.forcedAuthoritative)
      {
        d.forced = change(isTrue(d.forced), open && !unlocked,
            EvtCode.EvtCode_DOOR_FORCED, EvtCode.EvtCode_DOOR_FORCED_CLEARED, out);
      }
      if (!d.heldAuthoritative && !open)
      {
        d.held = change(isTrue(d.held), false,
            EvtCode.EvtCode_DOOR_HELD, EvtCode.EvtCode_DOOR_HELD_CLEARED, out);
      }
    }
    // A door already open at its first reading is timed from then.
    if (!open) d.openedAt = null;
    else if (d.openedAt == null) d.openedAt = now;
    return out;
  }

  /** Alarm events from the extensions; null means the door has no extension for that alarm. */
  synchronized List<EvtCode> onAlarmReading(String doorId, Boolean forced, Boolean held)
  {
    List<EvtCode> out = new ArrayList<EvtCode>();
    Door d = door(doorId);
    if (forced != null)
    {
      d.forced = change(d.forced, forced.booleanValue(),
          EvtCode.EvtCode_DOOR_FORCED, EvtCode.EvtCode_DOOR_FORCED_CLEARED, out);
    }
    if (held != null)
    {
      d.held = change(d.held, held.booleanValue(),
          EvtCode.EvtCode_DOOR_HELD, EvtCode.EvtCode_DOOR_HELD_CLEARED, out);
    }
    return out;
  }

  synchronized List<EvtCode> onConnectivity(String doorId, boolean online)
  {
    List<EvtCode> out = new ArrayList<EvtCode>();
    Door d = door(doorId);
    d.online = change(d.online, online,
        EvtCode.EvtCode_DOOR_ONLINE, EvtCode.EvtCode_DOOR_OFFLINE, out);
    return out;
  }

  synchronized Snapshot snapshot(String doorId)
  {
    Door d = door(doorId);
    return new Snapshot(isTrue(d.unlocked), isTrue(d.open), isTrue(d.forced), isTrue(d.held),
        isTrue(d.online));
  }

  /**
   * DOOR_HELD for each door whose held alarm is derived and that has stood open longer than
   * HELD_OPEN_MS; the alarm stays raised until the door closes, so it is given once an opening.
   */
  synchronized Map<String, EvtCode> tick(long now)
  {
    Map<String, EvtCode> out = new LinkedHashMap<String, EvtCode>();
    for (Map.Entry<String, Door> e : doors.entrySet())
    {
      Door d = e.getValue();
      if (!d.heldAuthoritative && !isTrue(d.held) && d.openedAt != null
          && now - d.openedAt.longValue() > HELD_OPEN_MS)
      {
        d.held = Boolean.TRUE;
        out.put(e.getKey(), EvtCode.EvtCode_DOOR_HELD);
      }
    }
    return out;
  }

  private Door door(String doorId)
  {
    Door d = doors.get(doorId);
    if (d == null)
    {
      d = new Door();
      doors.put(doorId, d);
    }
    return d;
  }

  /** The new value; a change from a value already read adds the code for the new one. */
  private static Boolean change(Boolean old, boolean now, EvtCode on, EvtCode off,
                                List<EvtCode> out)
  {
    if (old != null && old.booleanValue() != now) out.add(now ? on : off);
    return Boolean.valueOf(now);
  }

  private static boolean isTrue(Boolean b) { return b != null && b.booleanValue(); }

  /** One door's state; null until the first reading of that kind. */
  private static final class Door
  {
    Boolean unlocked, open, forced, held, online;
    boolean forcedAuthoritative, heldAuthoritative;
    /** When the door opened, or null while it is closed. */
    Long openedAt;
  }

  /** A door's state at one time; a state never read counts as false. */
  public static final class Snapshot
  {
    private final boolean unlocked, open, forced, held, online;

    Snapshot(boolean unlocked, boolean open, boolean forced, boolean held, boolean online)
    {
      this.unlocked = unlocked; this.open = open; this.forced = forced; this.held = held;
      this.online = online;
    }

    public boolean isUnlocked() { return unlocked; }
    public boolean isOpen() { return open; }
    public boolean isForced() { return forced; }
    public boolean isHeld() { return held; }
    public boolean isOnline() { return online; }
  }
}
