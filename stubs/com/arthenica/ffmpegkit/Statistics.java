// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): one progress line of ffmpeg
// (frame=, size=, time=, bitrate=, speed=); time is in milliseconds.
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private final long sessionId;
    private final int videoFrameNumber;
    private final long size;
    private final double time, bitrate, speed;

    public Statistics(long sessionId, int videoFrameNumber, long size, double time, double bitrate, double speed) {
        this.sessionId = sessionId; this.videoFrameNumber = videoFrameNumber; this.size = size;
        this.time = time; this.bitrate = bitrate; this.speed = speed;
    }

    /** Reads a progress line, or returns null when it carries no time. */
    static Statistics parse(long sessionId, String line) {
        Matcher m = TIME.matcher(line);
        if (!m.find()) return null;
        // Real FFmpegKit gets these values from its native library; here they are read off the
        // printed line, a missing or N/A field gives 0, and size=512kB gives 524288.
        double ms = (Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60
                + Double.parseDouble(m.group(4))) * 1000;
        if (!m.group(1).isEmpty()) ms = -ms;
        return new Statistics(sessionId, (int) num(line, "frame="), (long) (num(line, "size=") * 1024),
                ms, num(line, "bitrate="), num(line, "speed="));
    }

    private static double num(String line, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s*(\\d+(?:\\.\\d+)?)").matcher(line);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    public long getSessionId() { return sessionId; }

    public int getVideoFrameNumber() { return videoFrameNumber; }

    public long getSize() { return size; }

    public double getTime() { return time; }

    public double getBitrate() { return bitrate; }

    public double getSpeed() { return speed; }
}
