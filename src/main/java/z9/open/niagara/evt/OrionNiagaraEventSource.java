/*
 * Subscribes, on start(), to every access reader in the station, to the strike, sensor, forced and
 * held alarm extensions and door of each reader-mapped door, and to every two-reader module under
 * an access network, all through one Subscriber. Reader topics become RawSwipe snapshots taken on
 * the subscription thread, which are then resolved against an ORION session on a single worker
 * thread and delivered as access events. Property changes on mapped door or module components
 * queue a re-read on the same worker, where DoorStateTracker turns live values into door state
 * events plus a status snapshot, and the module's down status becomes subcontroller status.
 * start() calls stop() first, which unsubscribes, shuts the worker down and clears the identity
 * maps, while tickDoorStates() emits the tracker's time-derived events on whatever thread calls
 * it.
 */
package z9.open.niagara.evt;

import com.tridium.orion.OrionSession;
import com.tridiumx.accessDriver.BAccess2ReaderModule;
import com.tridiumx.accessDriver.BAccessAlarmSourceExt;
import com.tridiumx.accessDriver.BAccessDoor;
import com.tridiumx.accessDriver.BAccessNetwork;
import com.tridiumx.accessDriver.BAccessReader;
import com.tridiumx.accessDriver.BAccessRex;
import com.tridiumx.accessDriver.BAccessSdi;
import com.tridiumx.accessDriver.BAccessStrike;
import com.tridiumx.accessDriver.enums.BSecurityAlgorithmEnum;
import com.tridiumx.accessDriver.enums.activity.BBadgeActivity;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.BAccessValidationInfo;
import com.tridiumx.entsec.access.BMappedReaderExt;
import com.tridiumx.entsec.access.history.BBadgeSwipeRecord;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.driver.BDevice;
import javax.baja.log.Log;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import z9.open.niagara.access.DoorHardwareConfig;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Bridges ORION reader swipes, door state and R2R subcontroller status into
 * {@link NiagaraEventListener} callbacks.
 *
 * <p>Every callback is forwarded off the engine thread via a
 * single-thread daemon executor. Handler failures are logged, never thrown
 * into the engine thread.
 */
public final class OrionNiagaraEventSource implements NiagaraEventSource
{

  /**
   * Shared by the subscription thread, the worker and the start() caller; the detailed swipe lines
   * in post() are built only when isLoggable(1) holds.
   */
  private static final Log log = Log.getLog("z9open.events");

  /**
   * Null before start() and after stop(); each emit path copies it into a local once and returns
   * early on null, so an emit that is already running finishes with the listener it captured.
   */
  private NiagaraEventListener listener;
  /**
   * Created anew by each start(); stop() hands it the subscribed array to unsubscribe.
   */
  private Subscriber subscriber;
  /**
   * One thread, so swipe resolution and door or subcontroller re-reads run one at a time in
   * submission order; it is a daemon so it never keeps the process alive, and it is replaced on
   * every start().
   */
  private ExecutorService worker;
  /** Every component we subscribed to, kept so we can unsubscribe on stop(). */
  private BComponent[] subscribed = new BComponent[0];
  /** door-state subscription source component (strike/sensor/alarm ext/door) -> its door. */
  private final Map<BComponent, DoorRef> doorByStateComp = new IdentityHashMap<BComponent, DoorRef>();
  /** Per-door state tracking; derives the door state events. */
  private final DoorStateTracker doorStates = new DoorStateTracker();
  /** R2R-subcontroller module -> its identity. */
  private final Map<BComponent, SubRef> subByStateComp = new IdentityHashMap<BComponent, SubRef>();

  @Override
  public void start(NiagaraEventListener listener)
  {
    // Calling stop() first lets start() run twice: the old components are unsubscribed and the old
    // worker shut down before the maps are rebuilt, so nothing is mapped twice.
    stop();
    // Set before the priming in steps (5) and (6), which return at once when the listener is null.
    this.listener = listener;
    this.worker = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        // Every callback to the listener, apart from the priming and tick paths, runs on this
        // named thread.
        Thread t = new Thread(r, "z9open-events");
        t.setDaemon(true);
        return t;
      }
    });

    // Must exist before step (4); its mask limits delivery to topic and property-change events.
    this.subscriber = new AccessSubscriber();

    // (1) subscribe to every BAccessReader in the station for granted and
    //     denied swipes.
    List<BAccessReader> readers = new ArrayList<BAccessReader>();
    // Walks the whole station tree, so the reader list follows child order, and that order decides
    // which reader configures a door that has several.
    collectReaders(Sys.getStation(), readers);

    // The set removes duplicates, so a door reached through two readers is subscribed once, and
    // insertion order keeps readers first.
    Set<BComponent> toSubscribe = new LinkedHashSet<BComponent>(readers);

    // (2) door state: map reader -> its door, map strike + sensor + alarm exts + door -> DoorRef.
    buildDoorStateSubscriptions(readers, toSubscribe);

    // (3) R2R-subcontroller connectivity: every BAccess2ReaderModule.
    buildSubcontrollerSubscriptions(toSubscribe);

    // (4) One subscriber for all of the above.
    this.subscribed = toSubscribe.toArray(new BComponent[toSubscribe.size()]);
    // Skips the subscribe call on a station with no readers, doors or modules.
    if (subscribed.length > 0)
    {
      subscriber.subscribe(subscribed, 0, null);
    }
    // The door count is mapping entries, not doors: a door with a strike, a sensor, both alarm
    // extensions and the door itself counts as five.
    log.message("subscribed to " + readers.size() + " reader(s), "
        + doorByStateComp.size() + " door state slot(s), and "
        + subByStateComp.size() + " R2R subcontroller(s) for live events");

    // (5) Prime the listener with the current subcontroller states.
    emitInitialSubcontrollerStates();
    // (6) Prime every mapped door's state from its live strike+sensor values.
    emitInitialDoorStates();
  }

  @Override
  public void stop()
  {
    // Unsubscribe failures are swallowed so that stop() always reaches the worker shutdown and the
    // clears below.
    if (subscriber != null && subscribed.length > 0)
    {
      try { subscriber.unsubscribe(subscribed, null); } catch (Exception ignore) {}
    }
    // shutdownNow drops any queued swipe resolutions and door or subcontroller re-reads, so they
    // are never delivered.
    if (worker != null) worker.shutdownNow();
    subscriber = null;
    subscribed = new BComponent[0];
    doorByStateComp.clear();
    subByStateComp.clear();
    // With the listener null, emits and posts that start later return without delivering.
    listener = null;
  }

  // ---------------------------------------------------------------------------
  // Door-state credential mapping
  // ---------------------------------------------------------------------------

  /**
   * Subscribe each door reader's door strike (lock), sensor (open/closed),
   * forced/held alarm extensions and the door itself, and map them to the door.
   * Identity is read from the ORION reader record (station name + assignment).
   */
  private void buildDoorStateSubscriptions(List<BAccessReader> readers,
                                           Set<BComponent> toSubscribe)
  {
    // Without the access control service no door is mapped, but readers and modules are still
    // subscribed for swipes and connectivity.
    BAccessControlService acs =
        (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
    if (acs == null) return;
    // One session serves every reader-record read in the loop and is closed in the finally block.
    OrionSession session = acs.createSession(null);
    try
    {
      // The first reader in collection order configures each door; later readers under the same
      // door are skipped.
      Set<BAccessDoor> seenDoors = new LinkedHashSet<BAccessDoor>();
      for (BAccessReader reader : readers)
      {
        try
        {
          // A reader is "on a door" iff its parent is a BAccessDoor. Other
          // readers still report swipes; only the door-state mapping is door-scoped.
          Object parent = reader.getParent();
          if (!(parent instanceof BAccessDoor)) continue;
          BAccessDoor door = (BAccessDoor) parent;
          if (!seenDoors.add(door)) continue; // already configured this door

          BAccessStrike strike = door.getStrike();
          BAccessSdi sensor = door.getSensor();
          // A door with neither strike nor sensor has nothing to report, so its alarm extensions
          // are not mapped either.
          if (strike == null && sensor == null) continue;

          // Read the ORION reader record to get the station name + assignment.
          BUuid readerUuid =
              ((BMappedReaderExt) reader.getMixIn(BMappedReaderExt.TYPE)).getUuid();
          // Any exception from the mix-in lookup or this read lands in the per-reader catch and
          // skips only this reader.
          BAccReaderRec rec = (BAccReaderRec)
              session.read(BAccReaderRec.ORION_TYPE, readerUuid);
          // The assignment forms both the door id and the name, so without it the door stays
          // unmapped; later readers on the same door are not tried, because the door is already in
          // seenDoors.
          if (rec == null || rec.getAssignment() == null
              || rec.getAssignment().length() == 0) continue;

          // The reader's credential mode, for door-mode reporting; null when
          // unreadable. Guarded: an exception here must not skip the door's
          // state mapping below.
          Integer readerTypeOrdinal = null;
          try
          {
            if (reader.getReaderType() != null)
            {
              readerTypeOrdinal = reader.getReaderType().getOrdinal();
            }
          }
          catch (Exception e)
          {
            log.message("door reader credential mode unreadable for '"
                + rec.getAssignment() + "': " + e);
          }

          // The door's alarm extensions: doorForced (forced) and doorHeldOpen
          // (propped). Scan both the sensor and the door component, first hit
          // per algorithm wins.
          BAccessAlarmSourceExt forcedExt = null;
          BAccessAlarmSourceExt heldExt = null;
          // The sensor comes first, so a matching extension on the sensor wins over one with the
          // same algorithm on the door.
          BComponent[] extOwners = (sensor != null)
              ? new BComponent[] { sensor, door }
              : new BComponent[] { door };
          for (int o = 0; o < extOwners.length; o++)
          {
            BAccessAlarmSourceExt[] exts =
                extOwners[o].getChildren(BAccessAlarmSourceExt.class);
            // A null children array is treated as having no extensions.
            for (int i = 0; exts != null && i < exts.length; i++)
            {
              if (exts[i] == null) continue;
              // Only the first extension for each algorithm is kept: with two doorForced
              // extensions, the second is ignored.
              if (forcedExt == null
                  && exts[i].getSecurityAlgorithm()
                      == BSecurityAlgorithmEnum.doorForced)
              {
                forcedExt = exts[i];
              }
              else if (heldExt == null
                  && exts[i].getSecurityAlgorithm()
                      == BSecurityAlgorithmEnum.doorHeldOpen)
              {
                heldExt = exts[i];
              }
            }
          }

          // Door id = "<stationName>/<assignment>"; door name = the assignment.
          DoorRef ref = new DoorRef(door,
              rec.getStationName() + "/" + rec.getAssignment(),
              rec.getAssignment(), readerTypeOrdinal, forcedExt, heldExt);
          // Every state component maps to the same DoorRef instance, which lets
          // emitInitialDoorStates emit once per door by identity; for station "S1" and assignment
          // "Front" the id is "S1/Front".
          if (strike != null) { doorByStateComp.put(strike, ref); toSubscribe.add(strike); }
          if (sensor != null) { doorByStateComp.put(sensor, ref); toSubscribe.add(sensor); }
          if (forcedExt != null)
          {
            doorByStateComp.put(forcedExt, ref);
            toSubscribe.add(forcedExt);
          }
          if (heldExt != null)
          {
            doorByStateComp.put(heldExt, ref);
            toSubscribe.add(heldExt);
          }
          // Tell the tracker which alarms have a dedicated extension.
          doorStates.markAuthoritative(
              ref.niagaraId, forcedExt != null, heldExt != null);
          // Subscribe the door itself too, for its own changes.
          doorByStateComp.put(door, ref);
          // The door itself is mapped last; its status supplies the online value in emitDoorState.
          toSubscribe.add(door);
        }
        catch (Throwable t)
        {
          // One bad reader must not break the rest.
          log.warning("failed to map door state for a reader", t);
        }
      }
    }
    finally
    {
      // Close failures are swallowed so they cannot mask the loop's outcome.
      try { session.close(); } catch (Exception ignore) {}
    }
  }

  /** Recursively collects every {@link BAccessReader} under {@code root}. */
  private static void collectReaders(BComponent root, List<BAccessReader> acc)
  {
    // Depth-first and pre-order; the recursion continues below a reader, so nested readers are
    // collected too.
    if (root == null) return;
    // The array from getChildren is indexed without a null check.
    BComponent[] children = root.getChildren(BComponent.class);
    for (int i = 0; i < children.length; ++i)
    {
      BComponent child = children[i];
      if (child instanceof BAccessReader) acc.add((BAccessReader) child);
      collectReaders(child, acc);
    }
  }

  // ---------------------------------------------------------------------------
  // R2R-subcontroller connectivity
  // ---------------------------------------------------------------------------

  /**
   * Subscribe every BAccess2ReaderModule in the station, identified by its
   * slot path and display name.
   */
  private void buildSubcontrollerSubscriptions(Set<BComponent> toSubscribe)
  {
    // Modules are found separately from readers, so a module is tracked even when none of its
    // readers maps to a door.
    List<BAccess2ReaderModule> modules = new ArrayList<BAccess2ReaderModule>();
    collectModules(Sys.getStation(), modules);
    for (BAccess2ReaderModule m : modules)
    {
      // The slot path string is the subcontroller id, and the display name is taken with a null
      // context.
      SubRef ref = new SubRef(m, m.getSlotPath().toString(), m.getDisplayName(null));
      // Identity keys: the lookup in event() matches this exact component instance, not an equal
      // one.
      subByStateComp.put(m, ref);
      toSubscribe.add(m);
    }
  }

  /** Collect the BAccess2ReaderModule devices of every BAccessNetwork under
   * {@code root}; a network's subtree is not searched further. */
  private static void collectModules(BComponent root, List<BAccess2ReaderModule> acc)
  {
    if (root == null) return;
    // At a network only its devices are taken and its subtree is not searched, so modules outside
    // any network are never collected.
    if (root instanceof BAccessNetwork)
    {
      for (BDevice device : ((BAccessNetwork) root).getDevices())
      {
        if (device instanceof BAccess2ReaderModule)
        {
          acc.add((BAccess2ReaderModule) device);
        }
      }
      return;
    }
    // Components that are not networks are searched through all their children.
    BComponent[] children = root.getChildren(BComponent.class);
    for (int i = 0; i < children.length; ++i)
    {
      collectModules(children[i], acc);
    }
  }

  /**
   * Emit the online state of one subcontroller, derived from the module's
   * down status.
   */
  private void emitSubcontrollerState(SubRef ref)
  {
    // Read once, so a concurrent stop() cannot null it between the check and the call.
    NiagaraEventListener l = listener;
    if (l == null) return;
    // Online is the negation of the module's down flag, boxed for SubcontrollerStatusDef; the
    // timestamp is the emit time, not the time of the change.
    Boolean online = !ref.module.isDown();
    l.onSubcontrollerStatus(new SubcontrollerStatusDef(
        ref.niagaraId, ref.name, online, System.currentTimeMillis()));
  }

  /** Prime every subcontroller's online state immediately on start(). */
  private void emitInitialSubcontrollerStates()
  {
    // Runs on the start() caller's thread, not the worker; each module has its own try, so one
    // failure does not stop the rest.
    if (listener == null) return;
    for (SubRef ref : subByStateComp.values())
    {
      try { emitSubcontrollerState(ref); }
      catch (Throwable t) { log.warning("initial subcontroller-state emit failed", t); }
    }
  }

  /** Emit every mapped door's current state once on start(). */
  private void emitInitialDoorStates()
  {
    if (listener == null) return;
    // An identity set, because values() repeats a DoorRef once for each component mapped to it;
    // five entries for one door yield one emit.
    Set<DoorRef> seen = Collections.newSetFromMap(
        new IdentityHashMap<DoorRef, Boolean>());
    for (DoorRef ref : doorByStateComp.values())
    {
      if (!seen.add(ref)) continue;
      try { emitDoorState(ref); }
      catch (Throwable t) { log.warning("initial door-state emit failed", t); }
    }
  }

  /**
   * Single subscriber for reader topics and property changes on the mapped
   * door and subcontroller components.
   */
  private final class AccessSubscriber extends Subscriber
  {
    AccessSubscriber()
    {
      setMask(BComponentEventMask.make(new int[] {
          BComponentEvent.TOPIC_FIRED, BComponentEvent.PROPERTY_CHANGED }));
    }

    @Override
    public void event(BComponentEvent e)
    {
      try
      {
        BComponent src = e.getSourceComponent();
        // Topic events from anything but a reader fall through and are ignored.
        if (e.getId() == BComponentEvent.TOPIC_FIRED && src instanceof BAccessReader)
        {
          BAccessReader reader = (BAccessReader) src;
          Slot slot = e.getSlot();
          // Grant only on validated swipes. Denials are sourced from
          // accessDenied below.
          if (slot == BAccessReader.accessValidated
              && e.getValue() instanceof BAccessValidationInfo)
          {
            // The snapshot is built here, synchronously, so it holds this event's values before
            // the worker runs.
            post(snapshotGrant((BAccessValidationInfo) e.getValue()));
          }
          else if (slot == BAccessReader.accessDenied)
          {
            // A denial carries no event value to read, so the snapshot comes from the reader's own
            // last-swipe slots.
            post(snapshotDenial(reader));
          }
        }
        else if (e.getId() == BComponentEvent.PROPERTY_CHANGED)
        {
          // A change on a mapped door component: re-read the live values and
          // re-derive the door's state on the worker.
          DoorRef ref = doorByStateComp.get(src);
          // A property change on an unmapped component, a reader for instance, finds no ref and
          // does nothing; each change submits its own full re-read.
          if (ref != null && worker != null)
          {
            worker.submit(new Runnable()
            {
              @Override public void run()
              {
                // Runs on the worker, so live values are read at execution time, not at the time
                // of the change.
                try { emitDoorState(ref); }
                catch (Throwable t) { log.warning("door-state emit failed", t); }
              }
            });
          }
          // A change on a subcontroller module: re-derive its online state.
          // Independent of the door-state branch above.
          SubRef sub = subByStateComp.get(src);
          // A module is never a door-state component, so at most one of the two branches submits
          // for a given source.
          if (sub != null && worker != null)
          {
            worker.submit(new Runnable()
            {
              @Override public void run()
              {
                try { emitSubcontrollerState(sub); }
                catch (Throwable t) { log.warning("subcontroller-state emit failed", t); }
              }
            });
          }
        }
      }
      catch (Throwable t)
      {
        // Nothing is rethrown into the engine's event dispatch.
        log.warning("access event handler failed", t);
      }
    }
  }

  /**
   * Read the door's current strike, sensor, alarm and online values, emit the
   * state events the tracker derives from them, then the door's status
   * (state snapshot, door mode and tamper).
   */
  private void emitDoorState(DoorRef ref)
  {
    // Read once, like the other emit paths.
    NiagaraEventListener l = listener;
    if (l == null) return;
    // A missing strike reads as locked, a missing sensor as closed, and a door with null status as
    // offline.
    boolean unlocked = ref.door.getStrike() != null
        && ref.door.getStrike().getOut().getValue();
    boolean open = ref.door.getSensor() != null
        && ref.door.getSensor().getOut().getValue();
    boolean online = ref.door.getStatus() != null
        && !ref.door.getStatus().isDown();
    long now = System.currentTimeMillis();
    // Order: lock and open events, then alarm events, then connectivity events, then one status;
    // all of them share the same timestamp.
    for (SpCoreProtoEnums.EvtCode code : doorStates.onReading(
        ref.niagaraId, unlocked, open, now))
    {
      l.onDoorStateEvent(new NiagaraEventDef(
          ref.niagaraId, ref.doorName, code, now));
    }
    // Null tells the tracker that the door has no extension for that alarm; otherwise the
    // extension's off-normal alarm state is passed.
    for (SpCoreProtoEnums.EvtCode code : doorStates.onAlarmReading(
        ref.niagaraId,
        ref.forcedExt != null ? Boolean.valueOf(ref.forcedExt.getAlarmState().isOffnormal()) : null,
        ref.heldExt != null ? Boolean.valueOf(ref.heldExt.getAlarmState().isOffnormal()) : null))
    {
      l.onDoorStateEvent(new NiagaraEventDef(
          ref.niagaraId, ref.doorName, code, now));
    }
    for (SpCoreProtoEnums.EvtCode code : doorStates.onConnectivity(
        ref.niagaraId, online))
    {
      l.onDoorStateEvent(new NiagaraEventDef(
          ref.niagaraId, ref.doorName, code, now));
    }
    // The status goes out on every call, even when no events were derived.
    l.onDoorStatus(new NiagaraStatusDef(ref.niagaraId, ref.doorName,
        doorStates.snapshot(ref.niagaraId),
        readDoorMode(ref), readDoorTamper(ref), now));
  }

  /**
   * Aggregate input-tamper state of the door's sensor and every configured
   * (non-null) REX input: any faulted input -> TAMPER. Returns null when the
   * door has no inputs or they cannot be read.
   */
  private static SpCoreProtoEnums.TamperState readDoorTamper(DoorRef ref)
  {
    boolean anyInput = false;
    boolean tamper = false;
    try
    {
      BAccessSdi sensor = ref.door.getSensor();
      if (sensor != null)
      {
        anyInput = true;
        // The sensor alone makes anyInput true, so a door whose only input is a healthy sensor
        // reports NORMAL.
        if (isFault(sensor.getOut())) tamper = true;
      }
      BAccessRex[] rexes = ref.door.getExitRequests();
      // Null entries in the REX array are skipped and do not count as inputs.
      if (rexes != null)
      {
        for (BAccessRex rex : rexes)
        {
          if (rex != null)
          {
            anyInput = true;
            if (isFault(rex.getOut())) tamper = true;
          }
        }
      }
    }
    catch (Throwable t)
    {
      log.warning("door '" + ref.niagaraId + "' tamper rollup unreadable", t);
      // An unreadable input gives null rather than NORMAL.
      return null;
    }
    // Example: no sensor and no REX gives null; a healthy sensor plus one faulted REX gives
    // TAMPER.
    if (!anyInput) return null;
    return tamper ? SpCoreProtoEnums.TamperState.TamperState_TAMPER
        : SpCoreProtoEnums.TamperState.TamperState_NORMAL;
  }

  private static boolean isFault(BStatusBoolean out)
  {
    // A null output or null status counts as not faulted.
    return out != null && out.getStatus() != null && out.getStatus().isFault();
  }

  /**
   * The door's current mode. While the strike is commanded at an override
   * level, the mode is a static locked/unlocked state from the strike's
   * output; otherwise it is the reader's credential mode. Null when the
   * strike is absent, the active level is unreadable, or the credential
   * mode is unknown.
   */
  private static SpCoreProtoData.DoorMode readDoorMode(DoorRef ref)
  {
    BAccessStrike strike = ref.door.getStrike();
    // Without a strike there is neither an override level nor a credential mode to report.
    if (strike == null) return null;
    final boolean overridden;
    try
    {
      BPriorityLevel level = strike.getActiveLevel();
      // Any active level other than the fallback counts as an override.
      overridden = level != null
          && level.getOrdinal() != BPriorityLevel.FALLBACK;
    }
    catch (Throwable t)
    {
      log.warning("door '" + ref.niagaraId
          + "' active override level unreadable", t);
      // An unreadable level gives null rather than falling back to the credential mode.
      return null;
    }
    // A null active level also counts as no override.
    if (!overridden)
    {
      // No override in effect -> the reader's credential mode.
      return ref.readerTypeOrdinal == null ? null
          : DoorHardwareConfig.doorMode(ref.readerTypeOrdinal);
    }
    // Under override, a strike output of true gives UNLOCKED; false or a null output gives LOCKED.
    boolean unlocked = strike.getOut() != null
        && strike.getOut().getValue();
    return SpCoreProtoData.DoorMode.newBuilder()
        .setStaticState(unlocked
            ? SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_UNLOCKED
            : SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_LOCKED)
        .build();
  }

  // ---------------------------------------------------------------------------
  // Time-driven door state
  // ---------------------------------------------------------------------------

  /**
   * Emit the door state events the tracker derives from elapsed time.
   */
  public void tickDoorStates()
  {
    // Runs on the caller's thread rather than the worker.
    NiagaraEventListener l = listener;
    if (l == null) return;
    long now = System.currentTimeMillis();
    // The tracker returns one code per door id for each tick, keyed by id.
    for (Map.Entry<String, SpCoreProtoEnums.EvtCode> e : doorStates.tick(now).entrySet())
    {
      l.onDoorStateEvent(new NiagaraEventDef(
          e.getKey(), doorNameFor(e.getKey()), e.getValue(), now));
    }
  }

  /** Display name for a door id, else the id itself. */
  private String doorNameFor(String niagaraId)
  {
    // A linear scan over all mapping entries; every entry for a door shares one DoorRef, so the
    // first match is enough.
    for (DoorRef ref : doorByStateComp.values())
    {
      if (ref.niagaraId.equals(niagaraId)) return ref.doorName;
    }
    // After stop() has cleared the map, every id falls back to itself.
    return niagaraId;
  }

  // ---------------------------------------------------------------------------
  // Event resolution
  // ---------------------------------------------------------------------------

  /** Snapshot a granted {@code accessValidated} topic on the subscription
    * thread. Fields are copied by value so the resolve can run on the worker.
    */
  private static RawSwipe snapshotGrant(BAccessValidationInfo info)
  {
    // Without a record the person is null and the activity defaults to GRANTED.
    BBadgeSwipeRecord record = info.getRecord();
    BUuid personUuid = (record == null) ? null : record.getPersonId();
    AccessActivity activity = (record == null)
        ? AccessActivity.GRANTED
        : AccessActivity.fromNiagaraOrdinal(record.getActivity().getOrdinal());
    // Grants carry the badge id and no raw card; the time is taken from the validation info.
    return new RawSwipe(activity, info.getReaderUuid(), personUuid, null,
        info.getBadgeId(),
        info.time.getMillis());
  }

  /** Snapshot a denied swipe on the subscription thread, sourced from the
    * reader's {@code accessDenied} topic. The activity comes from the reader's
    * last badge activity (UNKNOWN when unset or unreadable), along with the
    * last raw badge read and last person id.
    */
  private static RawSwipe snapshotDenial(BAccessReader reader)
  {
    // Read outside the try below, so an exception here reaches event()'s catch and no swipe is
    // posted.
    BUuid readerUuid =
        ((BMappedReaderExt) reader.getMixIn(BMappedReaderExt.TYPE)).getUuid();
    // Stays UNKNOWN when the last activity is null or the read fails.
    AccessActivity activity = AccessActivity.UNKNOWN;
    String rawCard = null;
    try
    {
      BBadgeActivity last = reader.getLastBadgeActivity();
      if (last != null) activity = AccessActivity.fromNiagaraOrdinal(last.getOrdinal());
      rawCard = reader.getLastBadgeRead();
    }
    catch (Throwable t)
    {
      // A failure here must not drop the denial: fall back to an unknown
      // activity / no raw card and report the rest.
      log.warning("could not read last-swipe slots on denial; reporting a plain denial", t);
    }
    // The person id and timestamp are read after the try, from the reader's slots; denials carry
    // no badge id.
    return new RawSwipe(activity, readerUuid, reader.getLastPersonId(), rawCard, null,
        reader.getValidateTimestamp().getMillis());
  }

  /**
   * Resolve off the engine thread and hand to the listener.
   */
  private void post(final RawSwipe swipe)
  {
    // Copied before submitting, so a listener set by a later start() never receives this swipe.
    final NiagaraEventListener l = listener;
    if (l == null || worker == null) return;
    worker.submit(new Runnable()
    {
      @Override public void run()
      {
        try
        {
          // Swipe details are built only when this level is loggable.
          if (log.isLoggable(1))
          {
            log.message("swipe: " + swipe.activity
                + " reader=" + swipe.readerUuid
                + " person=" + (swipe.personUuid == null ? "<none>" : swipe.personUuid.toString())
                + " swipedBadgeId='" + (swipe.swipedBadgeId == null ? "" : swipe.swipedBadgeId)
                + "' rawCard='" + (swipe.rawCard == null ? "" : swipe.rawCard) + "'");
          }
          // Each swipe opens and closes its own ORION session in resolve().
          AccessEventDef ev = resolve(swipe);
          if (ev != null)
          {
            if (log.isLoggable(1))
            {
              log.message("access event: " + (ev.isGranted() ? "GRANTED" : "DENIED")
                  + " card '" + ev.getCredNum() + "' [fc " + ev.getFacilityCode()
                  + ", credUnid " + ev.getCredUnid() + "] at door '"
                  + ev.getDoorNiagaraId() + "' (" + ev.getActivity() + ")");
            }
            l.onAccessEvent(ev);
          }
          else
          {
            // Logged whatever the level, so swipes that map to no door stay visible.
            log.message("swipe not relayed: " + swipe.activity
                + " reader=" + swipe.readerUuid
                + " -- reader not mapped to an uploaded door (or access service unavailable)");
          }
        }
        catch (Throwable t)
        {
          log.warning("failed to resolve access event", t);
        }
      }
    });
  }

  /** Resolve a snapshot into an access event, or null (e.g. when the access service is unavailable). */
  private static AccessEventDef resolve(RawSwipe s)
  {
    BAccessControlService acs =
        (BAccessControlService) Sys.getService(BAccessControlService.TYPE);
    // A missing service makes post() log the swipe as not relayed.
    if (acs == null) return null;
    OrionSession session = acs.createSession(null);
    try
    {
      // Every snapshot field is passed through unchanged; the session is closed in the finally
      // block whatever resolve returns or throws.
      return OrionEventResolver.resolve(session,
          s.activity, s.readerUuid, s.personUuid, s.rawCard, s.swipedBadgeId, s.timeMillis);
    }
    finally
    {
      try { session.close(); } catch (Exception ignore) {}
    }
  }

  /** Door state-subscription source component -> its door and identity. */
  private static final class DoorRef
  {
    /**
     * Live strike, sensor, status and REX values are read through this door on every emit.
     */
    final BAccessDoor door;
    /** Door id: "<stationName>/<assignment>". */
    final String niagaraId;
    /** Door name (the reader's assignment). */
    final String doorName;
    /** Ordinal of the reader's readerType, or null if it could not be read. */
    final Integer readerTypeOrdinal;
    /** The door's doorForced alarm extension, or null if the door has none. */
    final BAccessAlarmSourceExt forcedExt;
    /** The door's doorHeldOpen alarm extension, or null if absent. */
    final BAccessAlarmSourceExt heldExt;
    DoorRef(BAccessDoor door, String niagaraId, String doorName,
            Integer readerTypeOrdinal, BAccessAlarmSourceExt forcedExt,
            BAccessAlarmSourceExt heldExt)
    {
      this.door = door; this.niagaraId = niagaraId; this.doorName = doorName;
      this.readerTypeOrdinal = readerTypeOrdinal;
      this.forcedExt = forcedExt;
      this.heldExt = heldExt;
    }
  }

  /** R2R-subcontroller module -> its identity. */
  private static final class SubRef
  {
    /**
     * Queried for its down state on every emit.
     */
    final BAccess2ReaderModule module;
    /** The module's slot path. */
    final String niagaraId;
    /** The module's display name. */
    final String name;
    SubRef(BAccess2ReaderModule module, String niagaraId, String name)
    {
      this.module = module; this.niagaraId = niagaraId; this.name = name;
    }
  }

  /** Immutable snapshot of a swipe, captured on the subscription thread. */
  private static final class RawSwipe
  {
    /**
     * Granted swipes take it from the record, or GRANTED when there is none; denials take it from
     * the reader's last badge activity.
     */
    final AccessActivity activity;
    final BUuid readerUuid;
    /** The person id, or null when unknown. */
    final BUuid personUuid;
    /** Raw card read for denied swipes; null for granted swipes. */
    final String rawCard;
    /** Badge id for granted swipes, or null for denied swipes. */
    final String swipedBadgeId;
    /**
     * From the validation info for grants and from the reader's validate timestamp for denials.
     */
    final long timeMillis;
    RawSwipe(AccessActivity activity, BUuid readerUuid, BUuid personUuid, String rawCard,
             String swipedBadgeId, long timeMillis)
    {
      this.activity = activity;
      this.readerUuid = readerUuid;
      this.personUuid = personUuid;
      this.rawCard = rawCard;
      this.swipedBadgeId = swipedBadgeId;
      this.timeMillis = timeMillis;
    }
  }

}
