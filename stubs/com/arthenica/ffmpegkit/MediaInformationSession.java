// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): an ffprobe JSON run and what it found.
package com.arthenica.ffmpegkit;

public class MediaInformationSession extends FFmpegSession {
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments) { super(FFprobeKit.ffprobePath, arguments, null, null, null); }

    void parse() { mediaInformation = MediaInformation.from(getOutput()); }

    /** The probed information, or null when ffprobe failed or printed no JSON. */
    public MediaInformation getMediaInformation() { return mediaInformation; }
}
