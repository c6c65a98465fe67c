// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): ffprobe's JSON "format" and
// "streams" sections. Values are strings as ffprobe prints them (duration in seconds).
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike FFmpegKit's MediaInformation, this stub has no getLongFormat, getStartTime or
 * getChapters.
 */
public class MediaInformation {
    private final JSONObject all;
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    public MediaInformation(JSONObject all) {
        this.all = all;
        this.format = all.optJSONObject("format") != null ? all.optJSONObject("format") : new JSONObject();
        JSONArray array = all.optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) streams.add(new StreamInformation(array.optJSONObject(i)));
    }

    static MediaInformation from(String output) {
        int start = output.indexOf('{');
        int end = output.lastIndexOf('}');
        if (start < 0 || end < start) return null;
        try {
            JSONObject json = new JSONObject(output.substring(start, end + 1));
            return json.has("format") ? new MediaInformation(json) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String str(String key) { return format.has(key) ? format.optString(key) : null; }

    public String getFilename() { return str("filename"); }

    public String getFormat() { return str("format_name"); }

    public String getDuration() { return str("duration"); }

    public String getSize() { return str("size"); }

    public String getBitrate() { return str("bit_rate"); }

    public JSONObject getTags() { return format.optJSONObject("tags"); }

    public List<StreamInformation> getStreams() { return streams; }

    public JSONObject getAllProperties() { return all; }
}
