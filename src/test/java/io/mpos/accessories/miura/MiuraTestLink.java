package io.mpos.accessories.miura;

import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.IsoBlockFrameReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test link in place of the Bluetooth one: keeps what the accessory sends and builds the frames the
 * reader would answer with.
 */
public class MiuraTestLink extends CommunicationModule {

    /**
     * Holds each array passed to sendData, in send order; nothing here ever clears it.
     */
    public final List<byte[]> sent = new ArrayList<>();

    public MiuraTestLink() {
        super(null);
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener sfListener) {
    }

    @Override
    public void disconnect(SuccessFailureListener sfListener) {
    }

    @Override
    public void sendData(byte[] data) {
        // This only records. No reply is produced, so tests feed the reader's answers in
        // themselves.
        sent.add(data);
    }

    /** The APDU inside the last message sent. */
    public byte[] lastApdu() {
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        // Only the last message is parsed, and it is taken to be one whole frame. This throws
        // IndexOutOfBoundsException when nothing was sent yet.
        reader.process(sent.get(sent.size() - 1));
        return reader.getNextFrame().getInf();
    }

    /** A reader message: the hex data plus status word, framed with the given PCB. */
    public static byte[] frame(int pcb, String hex) {
        // Spaces are stripped so the hex can be written in byte groups.
        return new MiuraCommand((byte) pcb, ByteHelper.fromHexString(hex.replace(" ", ""))).serialize();
    }

    /** A listener that notes each call as "method arg1 arg2 ..." (the accessory argument left out). */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> type, final List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            StringBuilder sb = new StringBuilder(method.getName());
            if (args != null) {
                for (Object arg : args) {
                    // Accessory and transaction arguments are left out, so the recorded text does
                    // not depend on their toString.
                    if (!(arg instanceof MiuraPaymentAccessory) && !(arg instanceof io.mpos.shared.transactions.DefaultTransaction)) {
                        sb.append(' ').append(arg);
                    }
                }
            }
            calls.add(sb.toString());
            // Boolean methods answer false and all others null. The proxy therefore only fits
            // interfaces whose methods return void, boolean or an object; null for another
            // primitive return type throws NullPointerException.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    public static String hex(byte[] bytes) {
        return ByteHelper.toHexShortString(bytes);
    }
}
