/*
 * Parcelable holder for one captured crash: the time, the exception class and message, the
 * stack-trace lines and the plugin text. The crash handler fills it, and it is passed through an
 * Intent to the reporting service.
 */
package com.zalrevio.fastlib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 崩溃详细信息
 */
public class CrashInfo implements Parcelable {
    private String capturedTime;
    private String exceptionType;
    private String exceptionReason;
    /**
     * Holds one entry per trimmed stack-trace line, followed by the extra process and thread lines
     * added by the crash handler.
     */
    private List<String> traceFrames;

    private String plugins;

    public String getCapturedTime() {
        return capturedTime;
    }

    public void setCapturedTime(String capturedTime) {
        this.capturedTime = capturedTime;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionReason() {
        return exceptionReason;
    }

    public void setExceptionReason(String exceptionReason) {
        this.exceptionReason = exceptionReason;
    }

    public List<String> getTraceFrames() {
        return traceFrames;
    }

    public void setTraceFrames(List<String> traceFrames) {
        this.traceFrames = traceFrames;
    }

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CrashInfo(Parcel); swapping two writes
        // would put values into the wrong fields when the object is read back.
        dest.writeString(this.capturedTime);
        dest.writeString(this.exceptionType);
        dest.writeString(this.exceptionReason);
        dest.writeStringList(this.traceFrames);
        dest.writeString(this.plugins);
    }

    public CrashInfo() {
    }

    protected CrashInfo(Parcel in) {
        this.capturedTime = in.readString();
        this.exceptionType = in.readString();
        this.exceptionReason = in.readString();
        // This reads the list at the same position where writeStringList wrote it.
        this.traceFrames = in.createStringArrayList();
        this.plugins = in.readString();
    }

    /**
     * getParcelableExtra uses CREATOR to rebuild the object from the Intent extras.
     */
    public static final Creator<CrashInfo> CREATOR = new Creator<CrashInfo>() {
        @Override
        public CrashInfo createFromParcel(Parcel source) {
            return new CrashInfo(source);
        }

        @Override
        public CrashInfo[] newArray(int size) {
            return new CrashInfo[size];
        }
    };
}
