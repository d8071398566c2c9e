package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Response of the reader services (required firmware, software, configuration): the
 * required version and its files.
 */
public class BackendAccessoryServicesResponseDTO {

    /**
     * Uses the RequiredEntities type of the whitelist reader details, so both map the same JSON
     * shape.
     */
    private BackendWhiteListReaderDetailsDTO.RequiredEntities data;

    public BackendWhiteListReaderDetailsDTO.RequiredEntities getData() {
        return data;
    }

    public void setData(BackendWhiteListReaderDetailsDTO.RequiredEntities data) {
        this.data = data;
    }
}
