/*
 * Derives a coarse resolution label such as "4K" or "1080P" for file items and picks the best
 * label across a list. getQualityLabel first normalizes the first non-empty metadata value among
 * quality, resolution, width x height, height and width; only if that gives no label does it
 * normalize the file-name fields joined with spaces. normalize tries named tokens, then WxH
 * dimensions, then bare standard heights, then HD/SD tokens, with fromHeight bucketing numbers
 * into labels. rank orders the labels so getHighestQualityLabel keeps the first item that reaches
 * the highest rank.
 */
package com.pelvomex.yidengtv.utils;

import android.text.TextUtils;

import com.pelvomex.yidengtv.model.FileModel;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaQualityUtils {
    /**
     * Matches forms like "1920x1080" or "3840 × 2160"; the lookarounds stop a match from starting
     * or ending inside a longer digit run.
     */
    private static final Pattern WIDTH_HEIGHT_PATTERN = Pattern.compile("(?<!\\d)(\\d{3,5})\\s*[x×*]\\s*(\\d{3,5})(?!\\d)", Pattern.CASE_INSENSITIVE);
    /**
     * Only these standard heights count, optionally followed by P or I, and not inside a longer
     * number.
     */
    private static final Pattern HEIGHT_PATTERN = Pattern.compile("(?<!\\d)(4320|2160|1440|1080|720|576|480)[pi]?(?!\\d)", Pattern.CASE_INSENSITIVE);

    private MediaQualityUtils() {
    }

    public static String getQualityLabel(FileModel item) {
        if (item == null) {
            return "";
        }
        // Only the first non-empty value is tried; if it is unrecognized, e.g. quality "BluRay",
        // the label comes from the file names instead.
        String explicit = firstNotEmpty(
                item.quality,
                item.resolution,
                joinDimensions(item.video_width, item.video_height),
                item.video_height,
                item.video_width
        );
        String normalized = normalize(explicit);
        if (!TextUtils.isEmpty(normalized)) {
            return normalized;
        }
        return normalize(join(
                item.FileNameWithoutExt,
                item.files_name,
                item.files_rel_name,
                item.mp4_file
        ));
    }

    public static String getHighestQualityLabel(List<FileModel> items) {
        String best = "";
        // Starting at rank 0 means unrecognized labels never win; with no recognized item the
        // result is "".
        int bestRank = 0;
        if (items == null) {
            return best;
        }
        for (FileModel item : items) {
            String label = getQualityLabel(item);
            int rank = rank(label);
            // Strict greater-than keeps the earliest item among equal ranks.
            if (rank > bestRank) {
                best = label;
                bestRank = rank;
            }
        }
        return best;
    }

    static String normalize(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String upper = value.toUpperCase(Locale.US).trim();
        // Removing spaces lets "FULL HD" match FULLHD.
        String compact = upper.replace(" ", "");

        // Named tokens are checked before dimensions, so "4K 1920x1080" yields "4K".
        if (containsToken(upper, "8K") || upper.contains("4320P")) return "8K";
        if (containsToken(upper, "4K") || upper.contains("UHD") || upper.contains("2160P")) return "4K";
        if (containsToken(upper, "2K") || upper.contains("QHD") || upper.contains("1440P")) return "1440P";
        if (upper.contains("1080P") || upper.contains("1080I") || upper.contains("FHD") || compact.contains("FULLHD")) return "1080P";

        Matcher dim = WIDTH_HEIGHT_PATTERN.matcher(upper);
        if (dim.find()) {
            int width = parseInt(dim.group(1));
            int height = parseInt(dim.group(2));
            // The smaller side is treated as the height so portrait sizes work: "1080x1920" gives
            // 1080 and "1080P".
            return fromHeight(Math.min(width, height));
        }

        Matcher height = HEIGHT_PATTERN.matcher(upper);
        if (height.find()) {
            return fromHeight(parseInt(height.group(1)));
        }

        // Token boundaries keep "HDR" from counting as HD; FHD was already handled above.
        if (containsToken(upper, "HD")) return "720P";
        if (containsToken(upper, "SD")) return "480P";
        return "";
    }

    private static String fromHeight(int height) {
        // Thresholds accept non-standard heights, e.g. 1036 gives "1080P" and 800 gives "720P";
        // anything below 470 gives "".
        if (height >= 4000) return "8K";
        if (height >= 2000) return "4K";
        if (height >= 1400) return "1440P";
        if (height >= 1000) return "1080P";
        if (height >= 700) return "720P";
        if (height >= 560) return "576P";
        if (height >= 470) return "480P";
        return "";
    }

    private static int rank(String label) {
        if ("8K".equals(label)) return 6;
        if ("4K".equals(label)) return 5;
        if ("1440P".equals(label)) return 4;
        if ("1080P".equals(label)) return 3;
        if ("720P".equals(label)) return 2;
        // 576P and 480P share rank 1, so whichever comes first in the list is kept.
        if ("576P".equals(label) || "480P".equals(label)) return 1;
        return 0;
    }

    private static boolean containsToken(String value, String token) {
        // Expects upper-case input, since the boundary class excludes only A-Z and digits:
        // "4K.MKV" contains the token "4K" but "24K" does not.
        return Pattern.compile("(^|[^A-Z0-9])" + Pattern.quote(token) + "([^A-Z0-9]|$)").matcher(value).find();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            // The patterns cap captured numbers at five digits, so this fallback returns 0 only
            // for unexpected input.
            return 0;
        }
    }

    private static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String joinDimensions(String width, String height) {
        // Both sides are required; with only one, "" is returned and firstNotEmpty moves on to
        // height or width alone.
        return (TextUtils.isEmpty(width) || TextUtils.isEmpty(height)) ? "" : width + "x" + height;
    }

    private static String join(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
