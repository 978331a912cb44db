package z9.open.niagara.evt;

/**
 * What a swipe came to: the station's badge activities in their ordinal order, then UNKNOWN for
 * anything else.
 */
public enum AccessActivity
{
  GRANTED, UNKNOWN_BADGE, INVALID_PIN, DISABLED_BADGE, OUTSIDE_SCHEDULE, UNKNOWN;

  /** The activity with that badge-activity ordinal, or UNKNOWN outside the list. */
  public static AccessActivity fromNiagaraOrdinal(int ordinal)
  {
    return ordinal >= 0 && ordinal < UNKNOWN.ordinal() ? values()[ordinal] : UNKNOWN;
  }
}
