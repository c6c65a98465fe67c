// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): one entry of ffprobe's JSON
// "streams" (rotation: the "rotate" tag or the display matrix in getSideDataList()).
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike FFmpegKit's StreamInformation, this stub has no getIndex or getAllProperties.
 */
public class StreamInformation {
    private final JSONObject json;

    public StreamInformation(JSONObject json) { this.json = json != null ? json : new JSONObject(); }

    public String getStringProperty(String key) { return json.has(key) ? json.optString(key) : null; }

    public Long getNumberProperty(String key) { return json.has(key) ? json.optLong(key) : null; }

    public String getType() { return getStringProperty("codec_type"); }

    public String getCodec() { return getStringProperty("codec_name"); }

    public String getFormat() { return getStringProperty("pix_fmt"); }

    public Long getWidth() { return getNumberProperty("width"); }

    public Long getHeight() { return getNumberProperty("height"); }

    public String getBitrate() { return getStringProperty("bit_rate"); }

    public String getSampleRate() { return getStringProperty("sample_rate"); }

    public String getRealFrameRate() { return getStringProperty("r_frame_rate"); }

    public String getAverageFrameRate() { return getStringProperty("avg_frame_rate"); }

    public JSONObject getTags() { return json.optJSONObject("tags"); }

    public JSONArray getSideDataList() { return json.optJSONArray("side_data_list"); }
}
