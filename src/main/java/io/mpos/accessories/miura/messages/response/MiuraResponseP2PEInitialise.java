/*
 * Rejects a P2PE initialise reply with a specific message for each failing SW code, and validates
 * only replies whose SW code is 16.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseP2PEInitialise extends MiuraResponse {

    private MiuraResponseP2PEInitialise(MiuraResponse response) throws MiuraResponseException {
        super(response);        

        // Codes 224 to 229 each map to one message; for example, 226 throws "P2PE: Failed to load
        // RSA key". Any other code except 16 throws "Unknown error", so validate() is reached only
        // for code 16.
        if (response.getSWCode() != 16) {
        	if (response.getSWCode() == 224) {
            	throw new MiuraResponseException(this, "P2PE: System file/certificate missing."); 
        	} 
        	else if (response.getSWCode() == 225) {
        		throw new MiuraResponseException(this, "P2PE: Failed to generate RSA key");
        	} else 
        	if (response.getSWCode() == 226) {
        		throw new MiuraResponseException(this, "P2PE: Failed to load RSA key");
        	} else 
            if (response.getSWCode() == 227) {
            	throw new MiuraResponseException(this, "P2PE: Failed to create RSA Certificate");
            } else 
            if (response.getSWCode() == 228) {
            	throw new MiuraResponseException(this, "P2PE: Failed to prepare output files");
            } else 
            if (response.getSWCode() == 229) {
            	throw new MiuraResponseException(this, "P2PE: Internal error, contact Miura Systems - this is very bad");
            } else {            	
            	throw new MiuraResponseException(this, "Unknown error");
            }
        }
        validate();        
    }

    public static MiuraResponseP2PEInitialise wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseP2PEInitialise(response);
    }
}
