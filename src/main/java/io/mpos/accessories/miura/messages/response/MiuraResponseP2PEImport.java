/*
 * Turns a P2PE import reply into an optional error message, chosen from SW2 when the SW code is
 * not 16, and then runs validate() on every path.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseP2PEImport extends MiuraResponse {

	private String errorMessage;
	
	private MiuraResponseP2PEImport(MiuraResponse response) throws MiuraResponseException {
        super(response);        

        // Unlike the initialise reply, a failure status does not throw here; the message is stored
        // instead. For SW code 16, errorMessage stays null.
        if (response.getSWCode() != 16) {
        	// SW2 values 0xE0 to 0xE6 each select a message; for example, 0xE3 gives the transport
        	// key text. Any other SW2 gives "Unknown error".
        	if (response.getSw2() == (byte) 0xE0) {
        		errorMessage = "P2PE: HSM file(s) missing";
        	}
        	else if (response.getSw2() == (byte) 0xE1) {
        		errorMessage = "P2PE: Failed to validate HSM.crt";
        	}
        	else if (response.getSw2() == (byte) 0xE2) {
        		errorMessage = "P2PE: Failed to load RSA key";
        	}
        	else if (response.getSw2() == (byte) 0xE3) {
        		errorMessage = "P2PE: Failed to validate transport key (kbpk files)";
        	}
        	else if (response.getSw2() == (byte) 0xE4) {
        		errorMessage = "P2PE: Failed to install DUKPT key";
        	}
        	else if (response.getSw2() == (byte) 0xE5) {
        		errorMessage = "P2PE: Failed to install the DUKPT initial key serial number";
        	}
        	else if (response.getSw2() == (byte) 0xE6) {
        		errorMessage = "P2PE: Internal error, contact Miura Systems - this is very bad";
        	}
        	else {
        		errorMessage = "Unknown error";
        	}
        	
        }
        // Runs after the message is chosen, so a validation failure still throws whatever
        // errorMessage holds.
        validate();        
    }

    public static MiuraResponseP2PEImport wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEImport(response);
    }

	/**
	 * @return the errorMessage
	 */
	public final String getErrorMessage() {
		return errorMessage;
	}
}
