/* Stand-in for the Niagara station's component event. */
package javax.baja.sys;

public final class BComponentEvent
{
  /**
   * Only the property-changed and topic-fired ids are defined here, while Niagara's
   * BComponentEvent also has ids for added, removed and renamed properties.
   */
  public static final int PROPERTY_CHANGED = 0;
  public static final int TOPIC_FIRED = 5;

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final Object value;

  BComponentEvent(int id, BComponent source, Slot slot, Object value)
  {
    this.id = id; this.source = source; this.slot = slot; this.value = value;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public Object getValue() { return value; }
}
