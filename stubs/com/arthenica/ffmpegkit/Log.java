// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): one line ffmpeg printed.
package com.arthenica.ffmpegkit;

public class Log {
    private final long sessionId;
    private final String message;

    public Log(long sessionId, String message) { this.sessionId = sessionId; this.message = message; }

    public String getMessage() { return message; }

    @Override public String toString() { return message; }
}
