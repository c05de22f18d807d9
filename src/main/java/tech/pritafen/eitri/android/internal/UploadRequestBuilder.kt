/*
 * Prepares and sends an upload request. A single file becomes the raw request body. Multipart
 * items become a form map sent with a multipart content-type header. Otherwise the params go out
 * unchanged. File contents are read on the IO dispatcher through FileReadLambda, which yields
 * Base64 text that is then decoded back to bytes.
 */
package tech.pritafen.eitri.android.internal

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.service.model.EitriAppUploadInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpConfig
import tech.pritafen.eitri.android.service.model.MultipartFileDescriptor

internal class UploadRequestBuilder(
    private val client: EitriHttpRequester,
    private val fileService: FileService
) {
    suspend fun prepareUpload(input: EitriAppUploadInput, params: HttpCallParams): Any? {
        // A single file takes precedence over multipart data when both are present.
        val finalParams = when {
            input.file != null -> {
                params.copy(body = encodeFileBytes(input.file))
            }

            input.multipartData != null -> {
                val formData = LinkedTreeMap<String, Any>()
                input.multipartData.forEach { item ->
                    if (item.file != null) {
                        formData[item.field] = MultipartFileDescriptor(
                            fileBytes = encodeFileBytes(item.file),
                            fileName = item.file.fileName,
                            mimeType = item.file.mimeType,
                            name = item.field
                        )
                    } else {
                        // An item with neither a file nor a value is sent as an empty string, and
                        // a repeated field name keeps only its last item.
                        formData[item.field] = item.value.orEmpty()
                    }
                }

                // The headers are deep-copied so that adding content-type does not alter the
                // caller's config. With no config, a new HttpConfig carries only this header.
                val headers = (params.config?.headers
                    ?.deepCopy()
                    ?.asJsonObject ?: JsonObject())
                    .apply {
                        addProperty("content-type", "multipart/form-data")
                    }

                params.copy(
                    body = formData,
                    config = params.config?.copy(headers = headers) ?: HttpConfig(headers = headers)
                )
            }

            else -> params
        }

        return client.sendRequest(input.method, finalParams)
    }

    private suspend fun encodeFileBytes(file: EitriFile): ByteArray {
        val encoded = withContext(Dispatchers.IO) {
            FileReadLambda(file, fileService)(this)
        }
        return Base64.decode(encoded.fileEncoded, Base64.DEFAULT)
    }
}
