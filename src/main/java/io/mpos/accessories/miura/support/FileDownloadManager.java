/*
 * Downloads a list of accessory files one after another. addFile queues names, and
 * downloadCurrentFile starts a FileDownloadChainHandler for the file at currentIndex. The handler
 * reports back through onSuccess or onFailure, which remove it from the accessory and then either
 * start the next file or notify the SuccessFailureListener. A static helper also maps interaction
 * prompts to Miura prompt types.
 */
package io.mpos.accessories.miura.support;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.FileDownloadChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileDownloadManager implements ChainHandlerListener {
    private MiuraPaymentAccessory accessory;
    /**
     * Position of the file being downloaded; it only grows and is never reset, so the manager
     * walks its list once.
     */
    private int currentIndex;
    /**
     * Holds AccessoryFile objects in the order they were added; duplicate names are kept.
     */
    private List files = Collections.synchronizedList(new ArrayList());
    private SuccessFailureListener listener;

    public FileDownloadManager(MiuraPaymentAccessory accessory, SuccessFailureListener listener) {
        this.accessory = accessory;
        this.listener = listener;
    }

    public FileDownloadManager(MiuraPaymentAccessory accessory) {
        this(accessory, null);
    }

    /**
     * Precondition: currentIndex must be below files.size(), otherwise files.get throws
     * IndexOutOfBoundsException, for example when it is called before any file has been added.
     */
    public void downloadCurrentFile() {
        StringBuilder sb = new StringBuilder();
        sb.append("Downloading file: ");
        sb.append(((AccessoryFile) files.get(currentIndex)).getFilename());
        FileDownloadChainHandler downloadHandler = new FileDownloadChainHandler(accessory, this, (AccessoryFile) files.get(currentIndex));
        // The handler is registered with the accessory, which drives it; this manager is passed to
        // it as its ChainHandlerListener.
        accessory.addAndSetupChainHandler(downloadHandler);
    }

    public void setListener(SuccessFailureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(AbstractMiuraChainHandler handler) {
        StringBuilder sb = new StringBuilder();
        sb.append("Downloading of file done: ");
        sb.append(((AccessoryFile) files.get(currentIndex)).getFilename());
        accessory.removeChainHandler(handler);
        currentIndex++;
        // With three files, the third success moves currentIndex to 3 and the listener gets
        // onSuccess(null); each earlier success starts the next download.
        if (currentIndex >= files.size()) {
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            downloadCurrentFile();
        }
    }

    @Override
    public void onFailure(AbstractMiuraChainHandler handler, MposError error) {
        accessory.removeChainHandler(handler);
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    public void addFile(String filename) {
        // The file is queued with only its name; the second constructor argument is null.
        AccessoryFile newFile = new AccessoryFile(filename, null);
        files.add(newFile);
    }

    /**
     * Linear search that returns the first file whose name equals the argument, or null when none
     * matches.
     */
    public AccessoryFile findFile(String filename) {
        Iterator it = files.iterator();
        while (it.hasNext()) {
            AccessoryFile file = (AccessoryFile) it.next();
            if (file.getFilename().equals(filename)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Maps null to null, and every prompt without its own case to MiuraPromptType.EMPTY.
     */
    public static MiuraPromptType toMiuraPrompt(InteractionPrompt miuraPrompt) {
        if (miuraPrompt == null) {
            return null;
        }
        switch (miuraPrompt) {
            case EMPTY:
                return MiuraPromptType.EMPTY;
            case ENTER_TIP:
                return MiuraPromptType.ASK_FOR_TIP_AMOUNT;
            case ENTER_MOBILE_NUMBER:
                return MiuraPromptType.ASK_FOR_MOBILE_NUMBER;
            case ENTER_TABLE_NUMBER:
                return MiuraPromptType.ASK_FOR_TABLE_NUMBER;
            case ENTER_AMOUNT:
                return MiuraPromptType.ASK_FOR_AMOUNT;
            default:
                return MiuraPromptType.EMPTY;
        }
    }
}
