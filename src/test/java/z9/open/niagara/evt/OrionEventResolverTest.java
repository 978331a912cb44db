/*
 * Tests OrionEventResolver against a real access control service's ORION session: the tests put
 * reader records into the service and resolve swipes with no person and time zero. They cover the
 * null result for a reader with no record or an empty assignment, and how the card, facility code
 * and unid are chosen for a grant and for a denial.
 */
package z9.open.niagara.evt;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.orion.OrionSession;
import com.tridiumx.entsec.access.BAccessControlService;
import com.tridiumx.entsec.access.orion.BAccReaderRec;

import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

class OrionEventResolverTest
{
  private final BAccessControlService acs = new BAccessControlService();
  private final OrionSession session = acs.createSession(null);

  private AccessEventDef resolve(BUuid reader, AccessActivity activity, String rawCard,
                                 String badgeId)
  {
    return OrionEventResolver.resolve(session, activity, reader, null, rawCard, badgeId, 0L);
  }

  @Test
  void readerWithNoRecordOrNoAssignmentMapsToNoDoor()
  {
    assertNull(resolve(BUuid.make(), AccessActivity.GRANTED, null, "1"));
    BUuid unassigned = BUuid.make();
    acs.putRecord(unassigned, new BAccReaderRec("S1", ""));
    assertNull(resolve(unassigned, AccessActivity.GRANTED, null, "1"));
  }

  @Test
  void cardIsTheBadgeForAGrantAndTheRawReadForADenial()
  {
    BUuid reader = BUuid.make();
    acs.putRecord(reader, new BAccReaderRec("S1", "Front"));
    // For a denial the raw read "1002" is the card and the badge id "9" is ignored, so there is no
    // unid.
    AccessEventDef denied = resolve(reader, AccessActivity.UNKNOWN_BADGE, "1002", "9");
    assertEquals("1002", denied.getCredNum());
    assertNull(denied.getFacilityCode());
    assertNull(denied.getCredUnid());
    // For a grant the raw read "9" is unused, and the badge id is split at the colon.
    AccessEventDef granted = resolve(reader, AccessActivity.GRANTED, "9", "7:1001");
    assertEquals("7", granted.getFacilityCode());
    assertEquals("1001", granted.getCredNum());
    // The whole badge id is the unid, and "7:1001" is no number.
    assertNull(granted.getCredUnid());
  }
}
