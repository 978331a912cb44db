package z9.open.niagara.access;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * How a door's hardware is set up, in the protocol's terms.
 */
public final class DoorHardwareConfig
{
  /** Indexed by the reader type's ordinal: card only, card and PIN, card or PIN, PIN only. */
  private static final SpCoreProtoEnums.CredentialMode[] MODES = {
      SpCoreProtoEnums.CredentialMode.CredentialMode_CARD_ONLY,
      SpCoreProtoEnums.CredentialMode.CredentialMode_CARD_AND_PIN,
      SpCoreProtoEnums.CredentialMode.CredentialMode_CARD_OR_PIN,
      SpCoreProtoEnums.CredentialMode.CredentialMode_PIN_ONLY };

  private DoorHardwareConfig() {}

  /** The door mode that a reader of that type gives its door, or null for an unknown type. */
  public static SpCoreProtoData.DoorMode doorMode(int readerTypeOrdinal)
  {
    if (readerTypeOrdinal < 0 || readerTypeOrdinal >= MODES.length) return null;
    return SpCoreProtoData.DoorMode.newBuilder()
        .setCredentialMode(MODES[readerTypeOrdinal])
        .build();
  }
}
