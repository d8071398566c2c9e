/*
 * Maps a single status byte to a named error code. fromValue compares the byte against every
 * constant in a cloned copy of values() and returns the first match, or Unknown when nothing
 * matches.
 */
package io.mpos.accessories.miura.messages.response;

public enum MiuraErrorCode {
	Unknown((byte) -1),
	InvalidDataInAPDU((byte) 33),
	TerminalNotReady((byte) 34),
	InvalidCardOrNoCardResponse((byte) 37),
	AlreadyInProgress((byte) 38),
	DataMissingFromAPDU((byte) 39),
	MissingFile((byte) 42),
	ICCReadError((byte) 48),
	InvalidIssuerPublicKey((byte) 64),
	UnsupportedCard((byte) 40),
	NoSmartCard((byte) 35),
	UserCanceled((byte) 0x41),
	NFCTimedOut((byte) 0x42),
	NFCOtherInterfaceIccUsed((byte) 0x43),
	NFCOtherInterfaceMagstripeUsed((byte) 0x44),
	/**
	 * Literals above 0x7F wrap when cast to byte, so 0xC1 is stored as -63; callers must pass the
	 * same signed byte to fromValue.
	 */
	NFCFallbackToICCorMSR((byte) 0xC1),
	NFCRestartNFC((byte) 0xC2),
	NFCFallbackToICCOnly((byte) 0xC3),
	NFCError((byte) 207);

    private byte value;

    private MiuraErrorCode(byte val) {
        this.value = val;
    }

    public static MiuraErrorCode fromValue(byte val) {
		for (MiuraErrorCode e: copyValues()) {
			if(e.value == val) {
				return e;
			}
		}
        return MiuraErrorCode.Unknown;
    }

    public static MiuraErrorCode[] copyValues() {
        return MiuraErrorCode.values().clone();
    }
}
