/*
 * Holds one shared public array of extension strings plus a few document type names such as
 * plainText; as a Java array, its contents can be changed by callers.
 */
package tech.pritafen.eitri.android.internal;

public abstract class FileExtensions {

    // file extensions and document type names
    public static final String[] fileExtensions = new String[]{
            "txt", "rtf", "pdf", "md", "xls", "xlsx", "csv", "gsheet",
            "ppt", "pptx", "doc", "docx", "gdoc", "jpg", "jpeg", "png",
            "heif", "heic", "gif", "mp3", "wav", "mp4", "avi", "zip",
            "rar", "epub", "mobi", "key", "pages", "numbers", "keynote",
            "plainText"
    };

}
