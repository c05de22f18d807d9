package tech.pritafen.eitri.android.service

const val MAX_LENGTH_FILE_NAME = 200

val allowedExtensions = arrayOf(
    "txt", "rtf", "pdf", "md",
    "xls", "xlsx", "csv", "gsheet",
    "ppt", "pptx",
    "doc", "docx", "gdoc",
    "jpg", "jpeg", "png", "heif", "heic", "gif",
    "mp3", "wav",
    "mp4", "avi",
    "zip", "rar",
    "epub", "mobi",
    "key", "pages", "numbers", "keynote",
    "plainText"
)

/**
 * 10 * 1024 * 1024 = 10,485,760 bytes, so the encoding cap is 10 MiB.
 */
const val MAX_SIZE_TO_ENCODE_IN_BYTES = 10 * 1024 * 1024

const val BASE_DIR = "eitri"

const val HASH_SIZE = 32
