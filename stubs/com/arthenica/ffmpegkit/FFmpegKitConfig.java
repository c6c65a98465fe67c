// Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served by Maven Central): splits a command string the way FFmpegKit does.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKitConfig {
    /** Splits on spaces outside quotes; single- or double-quoted parts keep their spaces and lose the quotes. */
    public static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            char prev = i > 0 ? command.charAt(i - 1) : 0;
            if (Character.isWhitespace(c) && !inSingle && !inDouble) {
                if (cur.length() > 0) { args.add(cur.toString()); cur.setLength(0); }
            } else if (c == '\'' && prev != '\\' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && prev != '\\' && !inSingle) {
                inDouble = !inDouble;
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) args.add(cur.toString());
        return args.toArray(new String[0]);
    }
}
