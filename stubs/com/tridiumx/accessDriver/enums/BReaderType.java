/* Stand-in for the Niagara access driver's reader types: what a reader asks for. */
package com.tridiumx.accessDriver.enums;

public enum BReaderType
{
  cardOnly, cardAndPin, cardOrPin, pinOnly;

  public int getOrdinal() { return ordinal(); }
}
