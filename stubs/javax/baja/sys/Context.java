/* Stand-in for the Niagara station's call context; the project always passes null. */
package javax.baja.sys;

public interface Context
{
}
