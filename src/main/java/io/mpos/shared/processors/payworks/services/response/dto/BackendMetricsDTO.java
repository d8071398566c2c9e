/*
 * Collects the data for one metrics report: a reference and a phone string, a growing list of
 * trace points, and three descriptive parts (accessory, transaction, provider). The outer object
 * is filled through setters and repeated addTracepoint calls, so it can be built up step by step.
 * Each nested part has its values fixed by its constructor, so changing a part means setting a new
 * instance. Fields that are never set stay null, while the trace point list starts empty rather
 * than null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Metrics sent after a transaction: reference time, phone, the profiler's trace points and the
 * accessory, transaction and provider they belong to.
 */
public class BackendMetricsDTO {

    private String reference;
    private String phone;
    /**
     * The list is final and created here, so it exists from construction and has no setter to
     * replace it; entries arrive only through addTracepoint or through the list the getter hands
     * out.
     */
    private final List<TracePoint> tracepoints = new ArrayList<TracePoint>();
    private Accessory accessory;
    private Transaction transaction;
    private Provider provider;

    /**
     * Appends at the end of the ArrayList, so the list keeps the order of the calls: adding A and
     * then B gives [A, B]. A null argument is stored as a null entry, since ArrayList accepts
     * null.
     */
    public void addTracepoint(TracePoint tracepoint) {
        tracepoints.add(tracepoint);
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the field itself rather than a copy, so adding or removing entries through the
     * result changes this report.
     */
    public List<TracePoint> getTracepoints() {
        return tracepoints;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public void setAccessory(Accessory accessory) {
        this.accessory = accessory;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Each of the five strings is set once in the constructor and has no setter; null arguments
     * are kept as given.
     */
    public static class TracePoint {

        private final String category;
        private final String action;
        private final String timepoint;
        private final String error;
        private final String info;

        public TracePoint(String category, String action, String timepoint, String error, String info) {
            this.category = category;
            this.action = action;
            this.timepoint = timepoint;
            this.error = error;
            this.info = info;
        }

        public String getCategory() {
            return category;
        }

        public String getAction() {
            return action;
        }

        public String getTimepoint() {
            return timepoint;
        }

        public String getError() {
            return error;
        }

        public String getInfo() {
            return info;
        }
    }

    /**
     * As with TracePoint, the serial number, type and identifier are fixed by the constructor.
     */
    public static class Accessory {

        private final String serialNumber;
        private final String type;
        private final String identifier;

        public Accessory(String serialNumber, String type, String identifier) {
            this.serialNumber = serialNumber;
            this.type = type;
            this.identifier = identifier;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getType() {
            return type;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    /**
     * Two identifiers, both fixed at construction, with no setters.
     */
    public static class Transaction {

        private final String identifier;
        private final String sessionIdentifier;

        public Transaction(String identifier, String sessionIdentifier) {
            this.identifier = identifier;
            this.sessionIdentifier = sessionIdentifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getSessionIdentifier() {
            return sessionIdentifier;
        }
    }

    /**
     * The mode and merchant identifier are fixed at construction, with no setters.
     */
    public static class Provider {

        private final String mode;
        private final String merchantIdentifier;

        public Provider(String mode, String merchantIdentifier) {
            this.mode = mode;
            this.merchantIdentifier = merchantIdentifier;
        }

        public String getMode() {
            return mode;
        }

        public String getMerchantIdentifier() {
            return merchantIdentifier;
        }
    }
}
