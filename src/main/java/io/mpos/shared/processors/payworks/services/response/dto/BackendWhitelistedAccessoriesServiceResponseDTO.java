/*
 * Wraps a whitelist or provisioning response whose only content is a nested Data object holding
 * the processing options and the list of whitelisted readers.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Response of the whitelist and provisioning services.
 */
public class BackendWhitelistedAccessoriesServiceResponseDTO {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private BackendProcessingOptionsDTO processingOptions;
        /**
         * Named whitelistReaders, unlike whiteListReaders in the transaction session data,
         * although both hold the same reader type.
         */
        private List<BackendWhiteListReaderDTO> whitelistReaders;

        public BackendProcessingOptionsDTO getProcessingOptions() {
            return processingOptions;
        }

        public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
            this.processingOptions = processingOptions;
        }

        public List<BackendWhiteListReaderDTO> getWhitelistReaders() {
            return whitelistReaders;
        }

        public void setWhitelistReaders(List<BackendWhiteListReaderDTO> whitelistReaders) {
            this.whitelistReaders = whitelistReaders;
        }
    }
}
