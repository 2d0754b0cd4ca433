/*
 * Describes one failed streaming step: its severity, its Code, the URL and its index, the stream
 * type, the exception and a message. LauncherThread makes every one as SEVERITY_NON_FATAL with
 * index -1 and hands it to the Streamer. Severity, index and URL can still be set afterwards; the
 * other fields are fixed.
 */
package com.sollavo.core.player.streamer;

/**
 * A failure of a streaming session, as the tasks hand it to Streamer.onError().
 */
public class ErrorInfo {
    public enum Severity {
        SEVERITY_FATAL,
        SEVERITY_NON_FATAL
    }

    public enum Code {
        // the previous session did not end in time
        CODE_PLAYER_START,
        // the URL could not be opened
        CODE_OPEN,
        // reading the stream failed
        CODE_READ,
        // the data gave no audio
        CODE_DECODE
    }

    private Severity severity;
    private final Code code;
    private int urlIndex;
    private String url;
    private final StreamingConsts.StreamType streamType;
    /**
     * Null when no exception caused the failure, as when the stream decoded to no audio.
     */
    private final Exception exception;
    private final String message;

    public ErrorInfo(Severity severity, Code code, int urlIndex, String url,
                     StreamingConsts.StreamType streamType, Exception exception, String message) {
        this.severity = severity;
        this.code = code;
        this.urlIndex = urlIndex;
        this.url = url;
        this.streamType = streamType;
        this.exception = exception;
        this.message = message;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public Code getCode() {
        return code;
    }

    public int getUrlIndex() {
        return urlIndex;
    }

    public void setUrlIndex(int urlIndex) {
        this.urlIndex = urlIndex;
    }

    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Puts every field on one line for logs, including the stream type, which has no getter.
     */
    @Override
    public String toString() {
        return "ErrorInfo{" + severity + ", " + code + ", url " + urlIndex + ": " + url + ", "
                + streamType + ", " + message + ", " + exception + "}";
    }
}
