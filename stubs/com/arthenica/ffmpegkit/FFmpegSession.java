// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): one run of Debian's ffmpeg
// (or ffprobe) as a child process. Lines go to the log callback and the output, "time=" progress lines to the
// statistics callback, the exit code becomes the return code; cancel() kills the process.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession {
    private static final AtomicLong IDS = new AtomicLong(1);
    private final long sessionId = IDS.getAndIncrement();
    private final String program;
    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final StringBuilder output = new StringBuilder();
    private volatile Process process;
    private volatile boolean cancelled;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession(String program, String[] arguments, FFmpegSessionCompleteCallback complete,
                  LogCallback log, StatisticsCallback stats) {
        this.program = program; this.arguments = arguments;
        this.completeCallback = complete; this.logCallback = log; this.statisticsCallback = stats;
    }

    /** Runs the process to its end on the calling thread, then calls the complete callback. */
    void run() {
        List<String> cmd = new ArrayList<>();
        cmd.add(program);
        if (program.endsWith("ffmpeg")) cmd.add("-nostdin");
        cmd.addAll(Arrays.asList(arguments));
        try {
            synchronized (this) {
                if (cancelled) throw new InterruptedException("cancelled");
                process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            }
            process.getOutputStream().close();
            readLines(process.getInputStream());
            int code = process.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
        } catch (Exception e) {
            failStackTrace = e.toString();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : 1);
        }
        if (completeCallback != null) completeCallback.apply(this);
    }

    private void readLines(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n' || b == '\r') {
                if (line.size() > 0) onLine(line.toString("UTF-8"));
                line.reset();
            } else line.write(b);
        }
        if (line.size() > 0) onLine(line.toString("UTF-8"));
    }

    private void onLine(String text) {
        synchronized (output) { output.append(text).append('\n'); }
        Statistics s = text.startsWith("frame=") || text.startsWith("size=") ? Statistics.parse(sessionId, text) : null;
        if (s != null) {
            if (statisticsCallback != null) statisticsCallback.apply(s);
        } else if (logCallback != null) {
            logCallback.apply(new Log(sessionId, text));
        }
    }

    /** Kills the running process; a session that has not started yet will not start. */
    public synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroyForcibly();
    }

    boolean isRunning() { return process != null ? process.isAlive() : returnCode == null; }

    public long getSessionId() { return sessionId; }

    public ReturnCode getReturnCode() { return returnCode; }

    public String getOutput() { synchronized (output) { return output.toString(); } }

    public String getFailStackTrace() { return failStackTrace; }
}
