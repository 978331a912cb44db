/* Stand-in for the Niagara station's Type: the class a lookup asks for. */
package javax.baja.sys;

public final class Type
{
  private final Class<?> cls;

  public Type(Class<?> cls) { this.cls = cls; }

  public boolean is(Object o) { return cls.isInstance(o); }
}
