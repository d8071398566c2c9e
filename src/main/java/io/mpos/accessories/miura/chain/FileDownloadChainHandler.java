/*
 * Downloads one file from a Miura accessory into an AccessoryFile. sendRequest selects the file by
 * name, and the select reply carries the file size. requestNextChunk then reads the contents with
 * ReadMemoryCommand in pieces of at most 252 bytes, and each reply is appended to chunkBuffer
 * until offset reaches the size. The collected bytes are then stored as the file's payload, and
 * the listener gets onChainHandlerSuccess.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.ReadMemoryCommand;
import io.mpos.accessories.miura.messages.commands.SelectFileCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReadBinary;
import io.mpos.accessories.miura.messages.response.MiuraResponseSelectFile;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class FileDownloadChainHandler extends AbstractMiuraChainHandler {

	/**
	 * Stays true until the select-file reply has been handled; it decides whether a reply is read
	 * as the size answer or as a chunk of data.
	 */
	private boolean awaitingSelectFile = true;

	private AccessoryFile file;
	private ByteArrayOutputStream chunkBuffer;
	private int fileSize;
	private int offset;


	public FileDownloadChainHandler(final MiuraPaymentAccessory accessory,
			final ChainHandlerListener callback, final AccessoryFile file) {

		super(accessory, callback);

		this.file = file;
	}


	public final Class[] getResponseClasses() {

		return new Class[] {MiuraResponseSelectFile.class, MiuraResponseReadBinary.class};
	}


	public final void sendRequest() {

		new StringBuilder("step2_selectFile=").append(this.file.getFilename());

		// STEP TWO: Select the file to be downloaded
		final SelectFileCommand selectFile = new SelectFileCommand(this.file.getFilename(), true);

		final MiuraCommand command = selectFile.toMessage();
		this.accessory.sendData(command.serialize());
	}


	public final void onResponse(final MiuraResponse data) {

		boolean isValidResponse = false;

		if(data instanceof MiuraResponseSelectFile ||
				data instanceof MiuraResponseReadBinary) {

			isValidResponse = true;
		}

		// A select or read reply with a non-normal status ends the download at once, with an
		// accessory error sent straight to the callback; replies of other types skip this check.
		if(!isNormalResponse(data) && isValidResponse) {

			if(this.callback != null) {

				this.callback.onChainHandlerFailure(this,
						new DefaultMposError(ErrorType.ACCESSORY_ERROR));
			}

			return;
		}

		if(this.awaitingSelectFile && data instanceof MiuraResponseSelectFile) {

			// STEP THREE: Got the file name set up the file and ask for the contents
			final MiuraResponseSelectFile response = (MiuraResponseSelectFile) data;
			final int fileSize = response.getResponseValue();

			new StringBuilder("step3_setupExpectedFile: ").append(
					this.file.getFilename()).append(" size: ").append(fileSize);

			this.fileSize = fileSize;
			this.offset = 0;

			this.awaitingSelectFile = false;

			this.chunkBuffer = new ByteArrayOutputStream(fileSize);

			this.requestNextChunk();

		} else if(!this.awaitingSelectFile) {

			// STEP FIVE: Download chunk by chunk
			final byte[] payloadBuffer = data.getData();

			try {

				new StringBuilder("step5_readChunk length=").append(payloadBuffer.length);
				// The offset then grows by the bytes actually received, not by the size requested,
				// so after a shorter reply the next request starts where the data stopped.
				this.chunkBuffer.write(payloadBuffer);
				// advance offset
				this.offset += payloadBuffer.length;
				// do next chunk
				this.requestNextChunk();

			} catch(final IOException e) {

				Log.e("MiuraDownloadFileChainHandler", "Can't read chunk", e);
				notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
			}
		}
	}


	private void requestNextChunk() {

		new StringBuilder("step4_requestNextChunk=").append(this.file.getFilename());

		// A zero-size file reaches this branch on the first call and succeeds with an empty
		// payload.
		if(this.offset >= this.fileSize) {

			// STEP SIX: Finalize file and inform that we are done
			new StringBuilder("step6_finalizeFile=").append(this.file.getFilename());

			this.file.setPayload(this.chunkBuffer.toByteArray());

			if(this.callback != null) {

				this.callback.onChainHandlerSuccess(this);
			}

			return;
		}

		// limit chunks to 252 bytes
		int remainingLength = this.fileSize - this.offset;
		// Example: for a 600-byte file the requests are 252 bytes at offset 0, 252 at 252 and 96
		// at 504, after which offset 600 ends the download.
		final int requestSize = remainingLength <= 252 ? remainingLength : 252;

		// STEP FOUR: Request the next chunk
		final ReadMemoryCommand readChunk = new ReadMemoryCommand(this.offset, requestSize);

		final MiuraCommand command = readChunk.toMessage();
		this.accessory.sendData(command.serialize());
	}


	protected final void notifyError(final DefaultMposError mposError) {

		if(this.callback != null) {

			this.callback.onChainHandlerFailure(this, mposError);
		}
	}
}
