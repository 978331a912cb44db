package z9.open.niagara.evt;

import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import javax.baja.util.BUuid;

/**
 * Turns a swipe into an access event for the door its reader is assigned to in ORION.
 */
public final class OrionEventResolver
{
  private OrionEventResolver() {}

  /**
   * The access event for a swipe, or null when the reader has no ORION record or no assignment,
   * so that the swipe maps to no door. The door id is "<stationName>/<assignment>", the id the
   * door state events carry.
   */
  public static AccessEventDef resolve(OrionSession session, AccessActivity activity,
                                       BUuid readerUuid, BUuid personUuid, String rawCard,
                                       String swipedBadgeId, long timeMillis)
  {
    BAccReaderRec rec = (BAccReaderRec) session.read(BAccReaderRec.ORION_TYPE, readerUuid);
    if (rec == null || rec.getAssignment() == null || rec.getAssignment().length() == 0)
    {
      return null;
    }
    boolean granted = activity == AccessActivity.GRANTED;
    // A grant names the badge the station validated; a denial has only what the reader read.
    String card = granted ? swipedBadgeId : rawCard;
    String facilityCode = null;
    // "<facility code>:<number>" carries both parts; a bare number is the number alone.
    int colon = card == null ? -1 : card.indexOf(':');
    if (colon >= 0)
    {
      facilityCode = card.substring(0, colon);
      card = card.substring(colon + 1);
    }
    // A granted badge is a credential the station holds, and its badge id is that credential's
    // unid; a denial matched no credential, and a badge id that is no number gives no unid.
    Long credUnid = null;
    if (granted)
    {
      try { credUnid = Long.valueOf(swipedBadgeId); }
      catch (NumberFormatException notANumber) {}
    }
    return new AccessEventDef(activity, rec.getStationName() + "/" + rec.getAssignment(),
        card, facilityCode, credUnid, personUuid, timeMillis);
  }
}
