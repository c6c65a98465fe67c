// Stand-in for FFmpegKit's FFprobeKit (com.arthenica.ffmpegkit, not served by Maven Central): runs Debian's
// /usr/bin/ffprobe for real, synchronously.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static String ffprobePath = "/usr/bin/ffprobe";

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[]{"-v", "error", "-hide_banner",
                "-print_format", "json", "-show_format", "-show_streams", "-show_chapters", "-i", path});
        session.run();
        session.parse();
        return session;
    }
}
