/*
 * Data holder that Gson turns into JSON for device and app facts. Each field's JSON key comes from
 * its @SerializedName annotation, so renaming a field or accessor leaves the output unchanged,
 * while editing an annotation changes what the receiver sees. Gson reads the fields directly. The
 * getters and setters are there for Java callers.
 */
package com.zalrevio.fastlib.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 设备、应用信息; serialised under the same keys as FastMgr.getDeviceInfo.
 */
public class DeviceInfo {
    /**
     * An int rather than a boolean, so the JSON carries a number. Like the two long fields, it is
     * a primitive, so a value that is never set is 0, not null.
     */
    @SerializedName("m_is_root")
    private int isRoot;
    /**
     * Holds a comma-joined ABI list of the kind Utils.getCpu builds, e.g. "arm64-v8a,armeabi-v7a".
     */
    @SerializedName("m_cpu_architectures")
    private String cpu;
    @SerializedName("m_app_channel")
    private String channel;
    @SerializedName("m_app_id")
    private String applicationId;
    @SerializedName("m_app_version")
    private String version;
    @SerializedName("device_orientation")
    private String orientation;
    /**
     * Holds the kind of value Utils.getNetwork returns: "wifi", a mobile subtype such as "LTE",
     * "mobile" or "none".
     */
    @SerializedName("network")
    private String network;
    /**
     * MB
     */
    @SerializedName("m_available_ram")
    private long availableRam;
    /**
     * MB
     */
    @SerializedName("m_available_rom")
    private long availableRom;
    @SerializedName("device_manufacturer")
    private String manufacturer;
    @SerializedName("device_model")
    private String model;
    /**
     * Written under the key "user_id" although the field is called deviceId; the receiver sees
     * only the key.
     */
    @SerializedName("user_id")
    private String deviceId;

    public int getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(int isRoot) {
        this.isRoot = isRoot;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public long getAvailableRam() {
        return availableRam;
    }

    public void setAvailableRam(long availableRam) {
        this.availableRam = availableRam;
    }

    public long getAvailableRom() {
        return availableRom;
    }

    public void setAvailableRom(long availableRom) {
        this.availableRom = availableRom;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
