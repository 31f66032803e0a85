/*
 * Maps a few file extensions to MIME types and decides whether a MIME type is accepted for
 * printing. The two lookups are independent chains of comparisons that ignore case. Each type the
 * extension lookup returns also passes the printing check, because macroenabled and macroEnabled
 * compare equal when case is ignored.
 */
package com.novell.iprint.android.helpers;

public class MimeTypeUtils {

    /**
     * Takes the extension without a leading dot and ignores case, so TIF and tiff both give
     * image/tiff. A leading dot as in .tif, a null, or any unlisted extension gives null.
     */
    public static String getMimeTypeFromFileExtension(String extension) {
        if (extension == null) {
            return null;
        } else if (extension.equalsIgnoreCase("odp")) {
            return "application/vnd.oasis.opendocument.presentation";
        } else if(extension.equalsIgnoreCase("tif")){
            // Both tif and tiff map to this type, which the printing check accepts through its
            // image/ prefix rule rather than a listed entry.
            return "image/tiff";
        } else if(extension.equalsIgnoreCase("tiff")){
            return "image/tiff";
        } else if(extension.equalsIgnoreCase("xlsb")){
            return "application/vnd.ms-excel.sheet.binary.macroenabled.12";
        } else if(extension.equalsIgnoreCase("xlsm")){
            return "application/vnd.ms-excel.sheet.macroenabled.12";
        } else if(extension.equalsIgnoreCase("pptm")){
            return "application/vnd.ms-powerpoint.presentation.macroenabled.12";
        } else if(extension.equalsIgnoreCase("dotm")){
            return "application/vnd.ms-word.template.macroenabled.12";
        } else if(extension.equalsIgnoreCase("docm")){
            return "application/vnd.ms-word.document.macroenabled.12";

        }
        return null;
    }
    /**
     * A null type returns false. Every other type must equal a listed one, ignoring case, so
     * TEXT/PLAIN passes just as text/plain does.
     */
    public static boolean isMimeTypeSupportedForPrinting(String mimeType) {
        if(mimeType == null)
        {
            return false;
        }
        if (mimeType.equalsIgnoreCase("text/plain")) {
            return true;
        } else if (mimeType.equalsIgnoreCase("application/text")) {
            return true;
        } else if (mimeType.equalsIgnoreCase("text/html")) {
            return true;
        } else if (mimeType.equalsIgnoreCase("text/xml")) {
            return true;
        } else if (mimeType.startsWith("image/")) {
            // This is a prefix test rather than an exact match, so any image subtype such as
            // image/png or image/tiff passes. startsWith is case-sensitive, so IMAGE/PNG falls
            // through and ends at false.
            return true;
        } else if (mimeType.equalsIgnoreCase("application/x-android-picture-stream")) {
            return true;
        } else if (mimeType.equalsIgnoreCase("application/pdf")) {
            return true;
        } else if (mimeType.equalsIgnoreCase("application/x-pdf")) {
            return true;
        }
        // Office Types
        else if (mimeType.equalsIgnoreCase("application/postscript")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/msword")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-word.template.macroEnabled.12")) {
            // The type is listed with macroEnabled casing, but equalsIgnoreCase also accepts the
            // all-lowercase form that getMimeTypeFromFileExtension returns for dotm. The same
            // holds for docm, xlsb, xlsm and pptm below.
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-word.document.macroEnabled.12")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-excel")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-excel.sheet.binary.macroEnabled.12")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-excel.sheet.macroEnabled.12")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint.presentation.macroEnabled.12")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.oasis.opendocument.text")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.oasis.opendocument.presentation")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.oasis.opendocument.graphics")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.oasis.opendocument.image")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.oasis.opendocument.spreadsheet")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("text/csv")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("text/rtf")) {
            return true;
        }
        else if (mimeType.equalsIgnoreCase("application/rtf")) {
            return true;
        }
        else {
            // Anything unlisted, such as application/zip, is reported as unsupported.
            return false;
        }
    }

}
