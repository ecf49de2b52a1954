package com.qualetor.sdk.ui.webview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File suffixes that are handed to another app instead of loaded in the WebView.
 */
public class WebFileType {

    private static final WebFileType INSTANCE = new WebFileType();

    private final Set<String> fileTypes = new HashSet<String>(Arrays.asList(
            "apk", "zip", "rar", "7z", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "txt", "mp3", "mp4"));

    private WebFileType() {
    }

    public static WebFileType getInstance() {
        return INSTANCE;
    }

    /**
     * @param suffix the text after the last '.' of the URL
     * @return true for a download file type
     */
    public boolean isWebFileType(String suffix) {
        if (suffix == null) {
            return false;
        }
        return fileTypes.contains(suffix.toLowerCase(Locale.ROOT));
    }
}
