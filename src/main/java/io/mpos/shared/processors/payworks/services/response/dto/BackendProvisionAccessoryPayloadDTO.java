package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.accessories.AccessoryType;

/**
 * Body of a provisioning request: the reader's model and serial number.
 */
public class BackendProvisionAccessoryPayloadDTO {

    /**
     * The AccessoryType enum, not a string, so only that type's constants can be sent as the
     * model.
     */
    private AccessoryType model;
    private String serialNo;

    public AccessoryType getModel() {
        return model;
    }

    public void setModel(AccessoryType model) {
        this.model = model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
