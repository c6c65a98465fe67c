// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): runs Debian's /usr/bin/ffmpeg
// for real. Asynchronous sessions run on their own thread and call back on it (callers post to the UI themselves).
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
    /** The ffmpeg binary; a setting so a test or run may point it elsewhere. */
    public static String ffmpegPath = "/usr/bin/ffmpeg";
    private static final List<FFmpegSession> SESSIONS = new ArrayList<>();

    static FFmpegSession track(FFmpegSession session) {
        synchronized (SESSIONS) {
            SESSIONS.add(session);
            if (SESSIONS.size() > 10) SESSIONS.remove(0);
        }
        return session;
    }

    public static FFmpegSession execute(String command) {
        FFmpegSession session = track(new FFmpegSession(ffmpegPath, FFmpegKitConfig.parseArguments(command), null, null, null));
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback complete,
                                             LogCallback log, StatisticsCallback statistics) {
        FFmpegSession session = track(new FFmpegSession(ffmpegPath, FFmpegKitConfig.parseArguments(command),
                complete, log, statistics));
        Thread t = new Thread(session::run, "ffmpeg-session-" + session.getSessionId());
        t.setDaemon(true);
        t.start();
        return session;
    }

    /** Cancels every session that is still running. */
    public static void cancel() {
        for (FFmpegSession s : listSessions()) if (s.isRunning()) s.cancel();
    }

    /** The last (up to ten) sessions, oldest first. */
    public static List<FFmpegSession> listSessions() {
        synchronized (SESSIONS) { return new ArrayList<>(SESSIONS); }
    }
}
