/*
 * Maps a sort-option index to its label and to the field name and direction strings sent to the
 * server, and derives a numeric rating for each file item. Indices come in pairs: index / 2
 * selects the field and index % 2 the direction, with out-of-range indices falling back to name
 * ascending through normalizeIndex. Ratings are parsed from the item's rating text for items under
 * the movie or TV-series folders, and taken from user_rating elsewhere.
 */
package com.pelvomex.yidengtv.utils;

import com.pelvomex.yidengtv.model.FileModel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HomeContentSort {
    public static final int NAME_ASC = 0;
    public static final int NAME_DESC = 1;
    public static final int RATING_ASC = 2;
    public static final int RATING_DESC = 3;
    public static final int SIZE_ASC = 4;
    public static final int SIZE_DESC = 5;
    public static final int MODIFIED_ASC = 6;
    public static final int MODIFIED_DESC = 7;

    /**
     * Order must match the constants: LABELS[i] describes index i, and its length bounds the valid
     * indices.
     */
    public static final String[] LABELS = {
            "按文件名升序", "按文件名降序",
            "按评分升序", "按评分降序",
            "按大小升序", "按大小降序",
            "按修改时间升序", "按修改时间降序"
    };

    /**
     * Captures the first number with an optional dot or comma decimal part, e.g. "8,5".
     */
    private static final Pattern RATING_NUMBER_PATTERN = Pattern.compile("([0-9]+(?:[\\.,][0-9]+)?)");

    private HomeContentSort() {
    }

    public static int normalizeIndex(int sortIndex) {
        if (sortIndex >= 0 && sortIndex < LABELS.length) {
            return sortIndex;
        }
        return NAME_ASC;
    }

    public static String serverField(int sortIndex) {
        // Example: SIZE_DESC (5) / 2 = 2 gives "filesize"; index 9 normalizes to 0 and gives
        // "filename".
        switch (normalizeIndex(sortIndex) / 2) {
            case 1:
                return "rating";
            case 2:
                return "filesize";
            case 3:
                return "filechangetime";
            default:
                return "filename";
        }
    }

    public static String serverDirection(int sortIndex) {
        // Even indices map to "0" (ascending) and odd ones to "1" (descending); e.g. 5 gives "1".
        return normalizeIndex(sortIndex) % 2 == 0 ? "0" : "1";
    }

    public static double ratingValue(FileModel item) {
        if (item == null) {
            return 0d;
        }
        if (usesMediaRating(item)) {
            return parsePositive(item.rating);
        }
        return userRatingValue(item);
    }

    public static String displayRating(FileModel item) {
        double rating = ratingValue(item);
        // A rating of 0 displays as an empty string; Locale.US keeps a dot separator, so 8.0 shows
        // as "8.0".
        return rating > 0 ? String.format(Locale.US, "%.1f", rating) : "";
    }

    public static boolean usesMediaRating(FileModel item) {
        if (item == null) {
            return false;
        }
        // Folders use folderPath and files use route, with folderPath as the fallback when route
        // is blank; backslashes become slashes and a leading slash is added, so "视频\电影\x.mkv"
        // becomes "/视频/电影/x.mkv" and matches.
        String path = item.isFolder ? item.folderPath : item.route;
        if ((path == null || path.trim().isEmpty()) && item.folderPath != null) path = item.folderPath;
        if (path == null) return false;
        path = path.replace('\\', '/');
        if (!path.startsWith("/")) path = "/" + path;
        String lower = path.toLowerCase(Locale.US);
        return lower.startsWith("/视频/电影/") || lower.equals("/视频/电影")
                || lower.startsWith("/视频/电视剧/") || lower.equals("/视频/电视剧");
    }

    private static double userRatingValue(FileModel item) {
        double value = item.user_rating;
        // NaN, infinite and negative user ratings all become 0.
        return Double.isNaN(value) || Double.isInfinite(value) ? 0d : Math.max(0d, value);
    }

    private static double parsePositive(String value) {
        if (value == null) {
            return 0d;
        }
        try {
            Matcher matcher = RATING_NUMBER_PATTERN.matcher(value.trim());
            if (!matcher.find()) {
                return 0d;
            }
            // Example: "评分 8,5/10" matches "8,5" first, giving 8.5; text with no number, or a
            // number of zero, yields 0.
            String number = matcher.group(1).replace(',', '.');
            double parsed = Double.parseDouble(number);
            return Double.isNaN(parsed) || Double.isInfinite(parsed) || parsed <= 0 ? 0d : parsed;
        } catch (RuntimeException ignored) {
            return 0d;
        }
    }
}
