/*
 * Uploads a queue of files to a Miura accessory one after another. Files are queued with the add
 * methods, which fill in an MD5 hex hash where needed. uploadNext then wraps the file at fileIndex
 * in an UploadFileChainHandler and hands it to the accessory. The accessory reports back through
 * onSuccess or onFailure, which remove the handler and then either move to the next file or end
 * the run, so the caller's listener gets one onSuccess after the last file, or onFailure on the
 * first file that fails.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.UploadFileChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MiuraFileUploader implements ChainHandlerListener {


	private MiuraPaymentAccessory accessory;
	/**
	 * Synchronized list that fileIndex points into; the index is never reset, so each instance
	 * makes one upload pass, and at least one file must be queued before uploadNext reads
	 * files.get(fileIndex).
	 */
	private List files = Collections.synchronizedList(new ArrayList());
	private SuccessFailureListener listener;
	private int fileIndex;


	public MiuraFileUploader(final MiuraPaymentAccessory accessory,
			final SuccessFailureListener listener) {

		this.accessory = accessory;
		this.listener = listener;
	}


	// hand the upload chain for the current file to the accessory
	public final void uploadNext() {

		// create next chain handler
		final UploadFileChainHandler chainHandler =
				new UploadFileChainHandler(this.accessory, this,
						(AccessoryFile) this.files.get(this.fileIndex));

		this.accessory.addAndSetupChainHandler(chainHandler);
	}


	@Override
	public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {

		new StringBuilder(
				"Uploading file was successful ").append(
						((AccessoryFile) this.files.get(this.fileIndex)).getFilename());

		this.accessory.removeChainHandler(chainHandler);

		// Example: with three files, successes move the index 0 to 1 to 2 to 3, and at 3 the size
		// check ends the run with listener.onSuccess(null).
		this.fileIndex++;

		if(this.fileIndex >= this.files.size()) {

			this.listener.onSuccess(null);

		} else {

			this.uploadNext();
		}
	}


	@Override
	public final void onFailure(final AbstractMiuraChainHandler chainHandler,
			final MposError error) {

		new StringBuilder(
				"Uploading file failed ").append(
						((AccessoryFile) this.files.get(this.fileIndex)).getFilename());

		this.accessory.removeChainHandler(chainHandler);

		this.listener.onFailure(error);
	}




	// ###### FILES ONLY FROM HERE ON #########

	public final void addFile(final AccessoryFile file) {

		try {

			// A file that already carries an MD5 keeps it; for the others a hash is computed only
			// when the payload is non-empty, so a null or empty payload is queued without one. Any
			// exception reports an accessory error to the listener instead of queueing the file.
			if(file.getMD5() == null) {

				final MessageDigest md = MessageDigest.getInstance("MD5");

				if(file.getPayload() != null && file.getPayload().length > 0) {

					file.setMD5(ByteHelper.toHexShortString(md.digest(file.getPayload())));
				}
			}

			this.files.add(file);

		} catch(final Exception e) {

			Log.e("AccessoryFileUploader", "can't add file: " + file.getFilename(), e);
			this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
		}
	}


	public final void addTextFile(final String filename,
			final String textPayload,
			final boolean calulcateMD5) {

		try {

			if(textPayload != null) {

				// The text is encoded as UTF-8 and handed on with the MD5 flag set to true; a null
				// text adds nothing and reports nothing.
				this.addBytesFile(filename, textPayload.getBytes("UTF-8"), true);
			}

		} catch(final UnsupportedEncodingException e) {

			Log.e("AccessoryFileUploader", "can't add file: " + filename, e);
			this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
		}
	}


	public final void addBytesFile(final String filename,
			final byte[] payload,
			final boolean calulcateMD5) {

		try {

			if(payload != null) {

				final AccessoryFile file = new AccessoryFile(filename, payload);

				if(calulcateMD5) {

					final MessageDigest md = MessageDigest.getInstance("MD5");

					if(file.getPayload() != null && file.getPayload().length > 0) {

						file.setMD5(ByteHelper.toHexShortString(md.digest(payload)));
					}
				}

				this.files.add(file);
			}

		} catch(final Exception e) {

			Log.e("AccessoryFileUploader", "can't add file: " + filename, e);
			this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
		}
	}
}
