package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.EncodeInput

/**
     * Resolves the file content as Base64.
     * Accepts either file name (inside apps dir) or file id (selected in memory).
     */
    private class ResolveFileLambda(
        private val input: EncodeInput,
        private val service: FileService,
    ) {
        fun resolve(): Any? {
            val fileName = input.fileName
            val fileId = input.fileId

            // fileId takes precedence when both fileId and fileName are given.
            when {
                fileId != null -> {
                    val memoryFile =
                        service.selectedFiles[fileId]
                            ?: throw Exception("Eitri.FileServiceError.fileNotFound")

                    // In-memory selected files are encoded by fileStore. Named app files are
                    // encoded by service.encodeFile.
                    return service.fileStore.encodeFileToBase64(memoryFile)
                }

                fileName != null -> {
                    // The shared flag is passed on, so the same name can resolve to different
                    // files.
                    val file = service.fileStore.getAppFile(fileName, inputShared = input.shared)
                    return service.encodeFile(file)
                }

                else -> {
                    throw Exception("Eitri.FileServiceError.encode.fileName.or.fileId.required")
                }
            }

            throw Exception("Eitri.FileServiceError.origin.unrecognized")
        }
    }
