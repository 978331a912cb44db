/* Stand-in for the Niagara station's slot: a named property or topic, compared by identity. */
package javax.baja.sys;

public final class Slot
{
  private final String name;

  public Slot(String name) { this.name = name; }

  @Override public String toString() { return name; }
}
