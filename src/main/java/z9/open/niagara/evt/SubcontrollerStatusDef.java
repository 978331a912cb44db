/*
 * Immutable value handed to NiagaraEventListener.onSubcontrollerStatus; the tests expect the id to
 * be the module's slot path, such as "slot:/net/m1", and online is a Boolean, so it can be null.
 */
package z9.open.niagara.evt;

/**
 * Whether a two-reader module is online, and when that was read.
 */
public final class SubcontrollerStatusDef
{
  private final String id;
  private final String name;
  private final Boolean online;
  private final long timeMillis;

  public SubcontrollerStatusDef(String id, String name, Boolean online, long timeMillis)
  {
    this.id = id; this.name = name; this.online = online; this.timeMillis = timeMillis;
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public Boolean getOnline() { return online; }
  public long getTimeMillis() { return timeMillis; }
}
