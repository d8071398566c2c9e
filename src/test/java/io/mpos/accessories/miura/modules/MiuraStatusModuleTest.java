/*
 * Checks the card-status subscription of the Miura status module. Attaching a listener sends a
 * card-detection request, and the framed reply to it is reported once through success. Each later
 * unsolicited push (PCB 0x40) is reported as an update, even when two pushes arrive in one chunk.
 */
package io.mpos.accessories.miura.modules;

import static io.mpos.accessories.miura.MiuraTestLink.frame;
import static io.mpos.accessories.miura.MiuraTestLink.hex;
import static io.mpos.accessories.miura.MiuraTestLink.recorder;
import static org.junit.Assert.assertEquals;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.MiuraTestLink;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MiuraStatusModuleTest {

    @Test
    public void cardStatusReplyStartsTheSubscriptionAndLaterPushesAreUpdates() {
        MiuraTestLink link = new MiuraTestLink();
        MiuraPaymentAccessory accessory = new MiuraPaymentAccessory(link);
        List<String> calls = new ArrayList<>();

        accessory.getStatusModule().attachToCardStatusUpdates(recorder(AccessoryCardStatusUpdateListener.class, calls));
        assertEquals("card detection request with the handlers' selection 0x1D", "D0601D00", hex(link.lastApdu()));

        // the reply to the request, then a chip pushed in and pulled out, the last two in one chunk
        accessory.onIncomingData(frame(0x00, "E1 04 48 02 00 00 90 00"));
        byte[] inserted = frame(0x40, "E1 04 48 02 01 00 90 00");
        byte[] removed = frame(0x40, "E1 04 48 02 00 00 90 00");
        byte[] chunk = Arrays.copyOf(inserted, inserted.length + removed.length);
        System.arraycopy(removed, 0, chunk, inserted.length, removed.length);
        accessory.onIncomingData(chunk);

        // The reply carries the same status bytes as the removal push, yet it is reported as
        // success UNKNOWN rather than as a removal.
        assertEquals(Arrays.asList("success UNKNOWN", "update INSERTED", "update REMOVED"), calls);
    }
}
