package com.zalrevio.fastlib.log;

/**
 * One job for LogRunner. Action 0 writes, 1 uploads. Event type 0 is an event log, 1 an ANR
 * record and 2 a record log written to the file named by filename.
 */
public class LogTask {
    /**
     * The action is fixed at construction; the other fields are set afterwards.
     */
    private final int action;
    private int eventType;
    private String content;
    /**
     * Only used for event type 2, per the class comment.
     */
    private String filename;

    public LogTask(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
