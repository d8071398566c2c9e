/*
 * Groups processing options in four fields: two string lists and two maps that lead to the same
 * scheme record, one map keyed once and one keyed twice. Each scheme record holds a CVM string, a
 * status and a nested fallback record with its own status and a retry count. All fields start
 * null, the retry count starts at zero, and the setters keep the given collections by reference.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Processing options: default options per source, options per scheme and source, reader
 * behaviour and features.
 */
public class BackendProcessingOptionsDTO {

    private List<String> behavior;
    private Map<String, BackendProcessingOptionsSchemeDTO> defaults;
    private List<String> features;
    /**
     * Reaching a record takes a get on the outer map and then a get on the inner map, and either
     * step can return null. The inner type is declared as HashMap, so only HashMap instances or
     * their subclasses fit here.
     */
    private Map<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> schemes;

    public List<String> getBehavior() {
        return behavior;
    }

    public void setBehavior(List<String> behavior) {
        this.behavior = behavior;
    }

    public Map<String, BackendProcessingOptionsSchemeDTO> getDefaults() {
        return defaults;
    }

    public void setDefaults(Map<String, BackendProcessingOptionsSchemeDTO> defaults) {
        this.defaults = defaults;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public Map<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> getSchemes() {
        return schemes;
    }

    public void setSchemes(Map<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> schemes) {
        this.schemes = schemes;
    }

    public static class BackendProcessingOptionsSchemeDTO {

        private String cvm;
        private Fallback fallback;
        private String status;

        public String getCvm() {
            return cvm;
        }

        public void setCvm(String cvm) {
            this.cvm = cvm;
        }

        public Fallback getFallback() {
            return fallback;
        }

        public void setFallback(Fallback fallback) {
            this.fallback = fallback;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    public static class Fallback {

        /**
         * An int, so a value that was never set reads as 0 rather than null.
         */
        private int requiredRetries;
        private String status;

        public int getRequiredRetries() {
            return requiredRetries;
        }

        public void setRequiredRetries(int requiredRetries) {
            this.requiredRetries = requiredRetries;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
