/*
 * Uploads a file to the Miura reader in chunks. sendRequest selects the file by name, and each
 * select or stream reply triggers the next chunk. The reply after the last chunk carries the
 * reader's digest of the data, which is compared with the file's MD5. The bytes come from a cached
 * file, Base64-decoded while reading, or from the file's in-memory payload when there is no cache
 * location. offset and finished are shared between onResponse and sendNextChunk and advance as
 * chunks go out.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.commands.ReadDataCommand;
import io.mpos.accessories.miura.messages.commands.SelectFileCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseEmpty;
import io.mpos.accessories.miura.messages.response.MiuraResponseSelectFile;
import io.mpos.accessories.miura.messages.response.MiuraResponseStreamBinary;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.BASE64DecoderStream;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * upload file chain handler - streams a file to the accessory in chunks and checks its MD5 afterwards.
 */
public final class UploadFileChainHandler extends AbstractMiuraChainHandler {

	private AccessoryFile file;
	private InputStream inputStream;
	private File cachedFile;
	/**
	 * Chunk buffer of 128*1024 = 131072 bytes; no single chunk is larger than this.
	 */
	private byte[] buffer;
	/**
	 * Position in the decoded data where the next chunk starts; it grows by each chunk's byte
	 * count.
	 */
	private int offset = 0;
	/**
	 * For a cached file this is the on-disk size of the Base64 text, not the decoded byte count.
	 */
	private long totalLength = 0;
	/**
	 * Set when the stream is exhausted, so the next stream reply is treated as the final digest.
	 */
	private boolean finished = false;

	public UploadFileChainHandler(MiuraPaymentAccessory accessory, ChainHandlerListener callback, AccessoryFile file) {
		super(accessory, callback);
		this.file = file;
		this.buffer = new byte[128*1024];
		// A null cache location means the payload is read from memory instead.
		this.cachedFile = CacheHelper.getInstance(). getLocation(this.file.getFilename());
		if (this.cachedFile != null){
			try {
				this.inputStream = new BASE64DecoderStream(new BufferedInputStream(new FileInputStream(this.cachedFile)), true);
				this.totalLength = this.cachedFile.length();
			} catch (FileNotFoundException e) {
				// If the cached file cannot be opened, the listener is told during construction
				// and inputStream is left unset.
				Log.e("UploadFileChainHandler", "cached file isn't accessible", e);
				if (this.callback != null){
					this.callback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "cached file isn't accessible"));
				}
			}
		}else{
			this.inputStream = new ByteArrayInputStream(this.file.getPayload());
			this.totalLength = this.file.getPayload().length;
		}
	}
	
	@Override
	protected final void notifyError(DefaultMposError errorType) {
		if (callback != null) {
			callback.onFailure(this, errorType);
		}
	}
	
	@Override
	public final Class[] getResponseClasses() {
		@SuppressWarnings("rawtypes")
		Class[] classes = {
				MiuraResponseSelectFile.class,
				MiuraResponseStreamBinary.class,
				MiuraResponseEmpty.class };
		return classes;
	}

	@Override
	public final void sendRequest() {
		// Selecting the file by name starts the upload, and its reply sends the first chunk.
		SelectFileCommand command = new SelectFileCommand(file.getFilename(), false);
		this.accessory.sendData(command.toMessage().serialize());
	}


	
	@Override
	public final void onResponse(MiuraResponse response) {
		boolean accepted = false;
		if (response instanceof MiuraResponseSelectFile) {
			accepted = true;
		} else if (response instanceof MiuraResponseStreamBinary) {
			accepted = true;
		} else if (response instanceof MiuraResponseEmpty) {
			accepted = true;
		}
		// Handling runs for a normal reply, or for one of no known type; a known reply that is not
		// normal is reported as an accessory error.
		if (isNormalResponse(response) || !accepted) {
			if (response instanceof MiuraResponseSelectFile) {
				sendNextChunk();
			} else if (response instanceof MiuraResponseStreamBinary) {
				// The reply's stream data is turned into a hex string for comparison with
				// file.getMD5(); it is used only once finished is set.
				String responseMD5 = ByteHelper.toHexShortString(((MiuraResponseStreamBinary)response).getStreamData());
				if ( ! this.finished){
					sendNextChunk();
				}else{
					// The cache file is deleted once all data is sent, whether or not the digest
					// matches.
					if (this.cachedFile != null){
						this.cachedFile.delete();
					}
					// A null expected MD5 skips the check and counts as success.
					if (this.file.getMD5() != null && ! this.file.getMD5().equals(responseMD5)){
						Log.e("UploadFileChainHandler", "MD5 mismatch on uploaded file. Expected: "+this.file.getMD5()+", was: "+responseMD5);
						if (callback != null){
							callback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
						}
					}else{
						if (callback != null){
							callback.onSuccess(this);
						}
					}
				}
			}
		} else {
			notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
		}
	}

	private void sendNextChunk() {
		try {
			// A read may return fewer bytes than the buffer holds, so only bytesRead bytes are
			// sent and counted.
			int bytesRead = inputStream.read(buffer);
			if (bytesRead == -1) {
				/*
				 * Nothing read.
				 */
				finished = true; 
				// At end of stream, a command with length 0 and true as its last argument is sent
				// at the final offset; its reply is the digest handled in onResponse.
				ReadDataCommand command = new ReadDataCommand( offset, 0, 2550, true);
				accessory.sendData(command.toMessage().serialize());
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(buffer, 0, bytesRead);
				// The command goes first, then the raw chunk bytes as a separate send; offset
				// advances only after both, e.g. two full chunks leave it at 262144.
				ReadDataCommand command = new ReadDataCommand( offset, bytesRead, 2550, false);
				accessory.sendData(command.toMessage().serialize());
				accessory.sendData(baos.toByteArray());
				baos.close();
				offset = offset+bytesRead;
			}
		} catch (Exception e) {
			// A read or send failure is logged and reported only when a listener exists.
			if (callback != null){
				Log.e("UploadFileChainHandler", "Can't send file to accessory", e);
				callback.onFailure(this, new DefaultMposError (ErrorType.ACCESSORY_ERROR, e.getLocalizedMessage()));
			}
		}
	}

}
