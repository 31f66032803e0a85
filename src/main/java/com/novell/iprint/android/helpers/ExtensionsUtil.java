/*
 * Picks a file-type icon for an ImageView, either from a file name's extension or from a MIME type
 * string, and loads the chosen drawable from the view's own resources. The file-name path extracts
 * the extension with getExtension and walks an if/else chain, while setDrawableFromMimeType
 * switches on the exact strings in Constants.MimeType. Both paths end in the private int overload
 * of setDrawable. Input that no branch recognises gets the unknown-file icon, except a null MIME
 * type, which leaves the view unchanged.
 */
package com.novell.iprint.android.helpers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.novell.iprint.android.R;

/*
 * Utility class used to set the appropriate icon for a specific file extension.
 */
public class ExtensionsUtil {

    /**
     * Branches are tested from top to bottom and the first match wins. A name without a usable
     * extension yields "" and falls through to the unknown icon, and PNG shares the GIF icon. For
     * example, "archive.tar.gz" yields "gz" and gets the zip icon.
     */
    public static void setDrawable(ImageView view, String fileName ){
        String extension = ExtensionsUtil.getExtension(fileName);

        if (  extension.equalsIgnoreCase("txt") ){
            setDrawable(view,R.drawable.ic_txt_file);
        } else if ( extension.equalsIgnoreCase("doc")  ||
                extension.equalsIgnoreCase("docx") ||
                extension.equalsIgnoreCase("dotm") ||
                extension.equalsIgnoreCase("docm")){
            setDrawable(view,R.drawable.ic_doc_file);
        } else if ( extension.equalsIgnoreCase("pdf") ){
            setDrawable(view,R.drawable.ic_pdf_file);
        } else if ( extension.equalsIgnoreCase("png") ||
                extension.equalsIgnoreCase("gif") ){
            setDrawable(view,R.drawable.ic_gif_file);
        } else if ( extension.equalsIgnoreCase("jpeg") ||
                extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("jpe")){
            setDrawable(view,R.drawable.ic_jpg_file);
        } else if ( extension.equalsIgnoreCase("xls")  ||
                extension.equalsIgnoreCase("xlsx") ||
                extension.equalsIgnoreCase("xlsm") ||
                extension.equalsIgnoreCase("xlsb")){
            setDrawable(view,R.drawable.ic_xls_file);
        } else if ( extension.equalsIgnoreCase("odt")  ||
                extension.equalsIgnoreCase("sxw") ){
            setDrawable(view,R.drawable.ic_odt_file);
        } else if ( extension.equalsIgnoreCase("ods")  ||
                extension.equalsIgnoreCase("sxc")) {
            setDrawable(view,R.drawable.ic_ods_file);
        } else if ( extension.equalsIgnoreCase("odp")  ||
                extension.equalsIgnoreCase("sxi")  ){
            setDrawable(view,R.drawable.ic_odp_file);
        } else if ( extension.equalsIgnoreCase("ppt")  ||
                extension.equalsIgnoreCase("pptx") ||
                extension.equalsIgnoreCase("pptm")){
            setDrawable(view,R.drawable.ic_ppt_file);
        } else if ( extension.equalsIgnoreCase("one") ){
            setDrawable(view,R.drawable.ic_one_file);
        } else if ( extension.equalsIgnoreCase("vsd") ){
            setDrawable(view,R.drawable.ic_vsd_file);
        } else if ( extension.equalsIgnoreCase("wpd") ){
            setDrawable(view,R.drawable.ic_wpd_file);
        } else if ( extension.equalsIgnoreCase("zip") ||
                extension.equalsIgnoreCase("tar") ||
                extension.equalsIgnoreCase("tgz") ||
                extension.equalsIgnoreCase("gz") ){
            setDrawable(view,R.drawable.ic_zip_file);
        } else if ( extension.equalsIgnoreCase("html") ||
                extension.equalsIgnoreCase("htm") ){
            setDrawable(view,R.drawable.ic_html_file);
        } else if ( extension.equalsIgnoreCase("bmp") ){
            setDrawable(view,R.drawable.ic_bmp_file);
        }  else {
            setDrawable(view,R.drawable.ic_unknown_file);
        }
    }

    /**
     * Gets the extension of a file name, like "png" or "jpg".
     *
     * @param fileName the Name of the fileName
     * @return Lower-case extension without the dot; "" if there is no extension
     * or the file name is null or empty.
     */
    public static String getExtension(String fileName) {
        // A null or empty name returns "" before lastIndexOf is reached, which would throw on
        // null.
        if (TextUtils.isEmpty(fileName))
            return "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 rejects a name whose only dot is its first character, so ".profile" has no
        // extension. The upper bound always holds, because lastIndexOf returns at most length - 1,
        // and a trailing dot as in "file." gives the empty substring. Example: "Report.Final.PDF"
        // has its last dot at index 12, giving "PDF", which is lower-cased to "pdf".
        if (dot > 0 && dot < fileName.length())
            return fileName.substring(dot + 1).toLowerCase();

        return "";
    }

    /*
     * This method sets the drawable for a particular file type.
     */
    private static void setDrawable(ImageView view, int id){
        // Resources come from the view's context, so the icon resolves against that context's
        // configuration. A null theme is passed to ResourcesCompat.getDrawable, so theme
        // attributes inside the drawable are not resolved.
        Resources resources = view.getContext().getResources();
        Drawable icon = ResourcesCompat.getDrawable(resources, id, null);
        view.setImageDrawable( icon );
    }

    /**
     * Returns true only when getExtension finds a non-empty extension, so "file." and ".profile"
     * both count as having none.
     */
    public static boolean hasExtension(String fileName) {
       return !TextUtils.isEmpty(ExtensionsUtil.getExtension(fileName));
    }

    public static void setDrawableFromMimeType(ImageView view,String fileType)
    {
        // A null type returns early and leaves the view as it was, whereas an unmatched type gets
        // the unknown icon.
        if(fileType==null)
            return;

        // A String switch matches with equals, so it is case-sensitive and needs exact strings.
        // For example, "Application/PDF" and "text/plain; charset=utf-8" both fall to default.
        // TIFF, POSTSCRIPT, RTF, XML, CSV and the OpenDocument image and drawing types have no
        // case either.
        switch (fileType)
        {
            case Constants.MimeType.PLAIN:
                setDrawable(view,R.drawable.ic_txt_file);
                break;
            case Constants.MimeType.PDF:
            case Constants.MimeType.X_PDF:
                setDrawable(view,R.drawable.ic_pdf_file);
                break;
            case Constants.MimeType.HTML:
                setDrawable(view,R.drawable.ic_html_file);
                break;
            case Constants.MimeType.POWERPOINT:
            case Constants.MimeType.POWERPOINT_MACRO:
            case Constants.MimeType.POWERPOINT_XML:
                setDrawable(view,R.drawable.ic_ppt_file);
                break;
            case Constants.MimeType.WORD_TEMPLATE:
            case Constants.MimeType.WORD_MACRO:
            case Constants.MimeType.WORD_XML_TEMPLATE:
            case Constants.MimeType.WORD_XML:
            case Constants.MimeType.WORD:
                setDrawable(view,R.drawable.ic_doc_file);
                break;
            // PNG shares the GIF icon here, as it does on the extension path.
            case Constants.MimeType.GIF:
            case Constants.MimeType.PNG:
                setDrawable(view,R.drawable.ic_gif_file);
                break;
            case Constants.MimeType.JPEG:
                setDrawable(view,R.drawable.ic_jpg_file);
                break;
            case Constants.MimeType.EXCEL:
            case Constants.MimeType.EXCEL_MACRO:
            case Constants.MimeType.EXCEL_BINARY:
            case Constants.MimeType.EXCEL_XML:
                setDrawable(view,R.drawable.ic_xls_file);
                break;
            case Constants.MimeType.OPENDOCUMENT_TEXT:
                setDrawable(view,R.drawable.ic_odt_file);
                break;
            case Constants.MimeType.OPENDOCUMENT_SPREADSHEET:
                setDrawable(view,R.drawable.ic_ods_file);
                break;
            case Constants.MimeType.OPENDOCUMENT_PRESENTATION:
                setDrawable(view,R.drawable.ic_odp_file);
                break;
            case Constants.MimeType.BMP:
                setDrawable(view,R.drawable.ic_bmp_file);
                break;
            default:
                setDrawable(view,R.drawable.ic_unknown_file);
                break;
        }

    }
}
