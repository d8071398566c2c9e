/*
 * Models a short ISO 7816-4 command APDU and turns it into bytes. The constructors fill the four
 * header bytes and, depending on their argument lists, a data field, an expected response length,
 * both or neither. getType infers which of the four cases applies only from whether lc and le are
 * non-zero, and serialize writes the byte layout for that case. Data, lc and le are only set
 * during construction.
 */
package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

public class ApduCommand {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // C O N S T A N T S   P U B L I C
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int TYPE_NODATA_NORESPONSE = 1;
    /**
     * getType returns one of these four values and serialize switches on them, so each value maps
     * to one byte layout.
     */
    public static final int TYPE_NODATA_RESPONSE = 2;
    public static final int TYPE_DATA_NORESPONSE = 3;
    public static final int TYPE_DATA_RESPONSE = 4;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // V A R I A B L E   P R I V A T E
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    /**
     * lc and le start at zero, and zero is how getType reads "absent", so a command built without
     * data or le has neither field in its bytes.
     */
    private byte lc = 0x0;
    /**
     * Stays null for cases 1 and 2; serialize only reads it in the two data cases.
     */
    private byte[] data = null;
    /**
     * An le of 0x00 is treated as no le at all, so a constructor taking le yields a case 1 or case
     * 3 command when passed zero.
     */
    private byte le = 0x0;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // C O N S T R U C T O R E S
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ApduCommand(byte cla, byte ins, byte p1, byte p2) { // case 1: no data field; no response data field
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte le) { // case 2: no data field; response data field
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data) { // case 3: data field; no response data field
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        // setData also derives lc, so constructors must go through it rather than assign data
        // directly.
        setData(data);
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) { // case 4: data field; response data field
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        setData(data);
        this.le = le;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // G E T T E R S   &   S E T T E R S
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setData(byte[] data) {
        // Lc is a single byte in the short format, so 255 is the largest length it can carry; a
        // null array fails on the length read.
        if(data.length > 255) {
            throw new RuntimeException("The data is too long. Only up to 255 bytes are accepted by the 'normal' short ApduCommand standard. The extended LC fields are not supported.");
        } else {
            this.data = data;
            // The cast keeps the low eight bits, so a length of 200 is stored as the byte -56,
            // which still counts as present. An empty array gives lc 0, and the command is then
            // typed as having no data. The array is kept as given, not copied.
            this.lc = (byte) this.data.length;
        }
    }

    public byte getCla() {
        return this.cla;
    }

    public byte[] getData() {
        // Returns the stored array itself, so changes made through it affect later serialize
        // calls.
        return this.data;
    }

    public byte getIns() {
        return this.ins;
    }

    public byte getLc() { return lc; }

    public byte getLe() {
        return this.le;
    }

    public byte getP1() {
        return this.p1;
    }

    public byte getP2() {
        return this.p2;
    }

    /**
     * Example: three data bytes with le 0x10 give TYPE_DATA_RESPONSE, and the same data with le 0
     * gives TYPE_DATA_NORESPONSE.
     */
    public int getType() {
        boolean hasLc = this.lc != 0x0;
        boolean hasLe = this.le != 0x0;

        int type;
        if(hasLc) {
            if(hasLe) {
                type = TYPE_DATA_RESPONSE;
            } else {
                type = TYPE_DATA_NORESPONSE;
            }
        } else {
            if (hasLe) {
                type = TYPE_NODATA_RESPONSE;
            } else {
                type = TYPE_NODATA_NORESPONSE;
            }
        }

        return type;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // P U B L I C   M E T H O D S
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public byte[] serialize() {
        ByteBuffer buffer;

        int type = getType();
        switch (type) {
            case TYPE_NODATA_NORESPONSE:
                buffer = ByteBuffer.allocate(4);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                break;

            case TYPE_NODATA_RESPONSE:
                buffer = ByteBuffer.allocate(5);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.le);
                break;

            case TYPE_DATA_NORESPONSE:
                // Four header bytes, the Lc byte and the data: three data bytes give eight bytes
                // in total.
                buffer = ByteBuffer.allocate(this.data.length+5);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.lc);
                buffer.put(this.data);
                break;

            case TYPE_DATA_RESPONSE:
                // Same as case 3 with the Le byte appended at the end, so three data bytes give
                // nine.
                buffer = ByteBuffer.allocate(this.data.length+6);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.lc);
                buffer.put(this.data);
                buffer.put(this.le);
                break;

            default:
                throw new RuntimeException("Cannot serialize due to invalid type: " + type);
        }

        // Every branch allocates the exact size and fills it completely, so the backing array is
        // the whole APDU with no trailing space.
        return buffer.array();
    }
}
