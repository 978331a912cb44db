/*
 * Stand-in for the Niagara station's component: named children, property values and subscribers.
 * Setting a property fires a property change, and firing a topic fires a topic event, to the
 * subscribers whose mask holds that id.
 */
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BComponent
{
  private final List<BComponent> children = new CopyOnWriteArrayList<BComponent>();
  private final Map<String, Object> values =
      Collections.synchronizedMap(new HashMap<String, Object>());
  final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
  private BComponent parent;
  private String name = "";

  /** Adds the child under that name and returns it. */
  public <T extends BComponent> T add(String name, T child)
  {
    BComponent c = child;
    c.name = name;
    c.parent = this;
    children.add(c);
    return child;
  }

  public BComponent getParent() { return parent; }

  /** The children that are of that class, in the order they were added. */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (BComponent c : children)
    {
      if (type.isInstance(c)) found.add(type.cast(c));
    }
    return found.toArray((T[]) Array.newInstance(type, found.size()));
  }

  /** The first child of that type, or null. */
  public BComponent getMixIn(Type type)
  {
    for (BComponent c : children)
    {
      if (type.is(c)) return c;
    }
    return null;
  }

  public String getSlotPath()
  {
    return parent == null ? "slot:" : parent.getSlotPath() + "/" + name;
  }

  public String getDisplayName(Context cx) { return name; }

  /** The property's value, or null when it was never set. */
  public Object get(String property) { return values.get(property); }

  public void set(String property, Object value)
  {
    values.put(property, value);
    fire(BComponentEvent.PROPERTY_CHANGED, new Slot(property), value);
  }

  /** Fires a topic such as a reader's accessDenied. */
  public void fire(Slot topic, Object value) { fire(BComponentEvent.TOPIC_FIRED, topic, value); }

  private void fire(int id, Slot slot, Object value)
  {
    for (Subscriber s : subscribers)
    {
      if (s.mask == null || s.mask.includes(id))
      {
        s.event(new BComponentEvent(id, this, slot, value));
      }
    }
  }
}
