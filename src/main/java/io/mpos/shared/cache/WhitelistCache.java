package io.mpos.shared.cache;

import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;

/**
 * Whitelisted readers as the backend last returned them, per merchant identifier.
 */
public interface WhitelistCache extends Cache<String, List<BackendWhiteListReaderDTO>> {
}
