/*
 * Extends DeviceInfo with a crash section: the constructor copies the device fields of an existing
 * DeviceInfo through its setters, and Gson serializes crashInfo under the key crash.
 */
package com.zalrevio.fastlib.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 设备、应用、崩溃信息集合
 */
public class ReportInfo extends DeviceInfo {
    @SerializedName("crash")
    private CrashInfo crashInfo;

    /**
     * Only the twelve fields set here are copied; a field added to DeviceInfo stays unset unless a
     * line is added here.
     */
    public ReportInfo(DeviceInfo info) {
        setIsRoot(info.getIsRoot());
        setCpu(info.getCpu());
        setChannel(info.getChannel());
        setApplicationId(info.getApplicationId());
        setVersion(info.getVersion());
        setOrientation(info.getOrientation());
        setNetwork(info.getNetwork());
        setAvailableRam(info.getAvailableRam());
        setAvailableRom(info.getAvailableRom());
        setManufacturer(info.getManufacturer());
        setModel(info.getModel());
        setDeviceId(info.getDeviceId());
    }

    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    public void setCrashInfo(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }
}
