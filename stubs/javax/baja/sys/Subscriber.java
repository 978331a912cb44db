/*
 * Stand-in for the Niagara station's subscriber: events are handed to event() on the thread that
 * changed the component.
 */
package javax.baja.sys;

public class Subscriber
{
  BComponentEventMask mask;

  public void setMask(BComponentEventMask mask) { this.mask = mask; }

  public void subscribe(BComponent[] components, int depth, Context cx)
  {
    for (BComponent c : components) c.subscribers.add(this);
  }

  public void unsubscribe(BComponent[] components, Context cx)
  {
    for (BComponent c : components) c.subscribers.remove(this);
  }

  public void event(BComponentEvent event) {}
}
