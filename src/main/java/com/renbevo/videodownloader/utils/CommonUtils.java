package com.renbevo.videodownloader.utils;

/**
 * String helpers for captured video urls and the file names made from them.
 */
public class CommonUtils {

    private static final String[] VIDEO_EXTS = {"mp4", "3gp", "webm", "flv", "mkv", "avi", "mov", "m4v", "mp3", "m4a"};

    /**
     * Returns value, or defaultValue when value is null or empty.
     */
    public static String safeString(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * The extension after the last dot when it is a known audio or video one ("clip.mp4" gives
     * "mp4"), else "" (a title such as "Part 1.5" names no file type).
     */
    public static String getExtFromString(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String ext = fileName.substring(dot + 1);
        return getValidateVideoExt(ext).equals(ext) ? ext : "";
    }

    /**
     * The extension itself when it is a known audio or video one, else "mp4".
     */
    public static String getValidateVideoExt(String ext) {
        for (String known : VIDEO_EXTS) {
            if (known.equalsIgnoreCase(ext)) {
                return ext;
            }
        }
        return "mp4";
    }

    /**
     * Replaces the characters a file name can't hold with "_".
     */
    public static String getFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
    }

    /**
     * The trimmed url when it is an http or https one, else "" (blob: and data: sources can't be
     * downloaded).
     */
    public static String getSafeUrl(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        return trimmed.startsWith("http://") || trimmed.startsWith("https://") ? trimmed : "";
    }
}
