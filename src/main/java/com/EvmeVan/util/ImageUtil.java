package com.EvmeVan.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class ImageUtil {

    private ImageUtil() {
    }

    /** The MIME type of an image file by its extension; JPEG when unknown. */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return type == null || !type.contains("/") ? "image/jpeg" : type;
    }
}
