// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central).
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
