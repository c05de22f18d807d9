/*
 * Turns an upload request into an HTTP call to EitriAppHttpService.request, using the input's
 * method. A single file is decoded from the Base64 text that FileService produces and sent as the
 * raw body. Otherwise the multipart items become an ordered map of plain values and file
 * descriptors, sent with a multipart/form-data content-type header.
 */
package tech.pritafen.eitri.android.service

import android.util.Base64

import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap

import tech.pritafen.eitri.android.service.model.EitriAppHttpResponseDTO
import tech.pritafen.eitri.android.service.model.EitriAppUploadInput
import tech.pritafen.eitri.android.service.model.EitriFile
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpConfig
import tech.pritafen.eitri.android.service.model.MultipartFileDescriptor
import tech.pritafen.eitri.android.service.model.UploadInputModelForMultipart

class UploaderService(
    var eitriAppHttpService: EitriAppHttpService,
    var fileService: FileService
) {

    /**
     * Sends the upload through the HTTP service.
     * If 'file' is set, its decoded content becomes the request body; otherwise the
     * 'multipartData' items (plain fields or files) are sent as a multipart/form-data body.
     *
     * @param eitriAppUploadInput
     * @param args
     * @return EitriAppHttpResponseDTO
     */
    suspend fun execute(
        eitriAppUploadInput: EitriAppUploadInput,
        args: HttpCallParams
    ): EitriAppHttpResponseDTO {
        // When neither file nor multipartData is set, the caller's args reach the request
        // unchanged.
        var enrichedArgs = args
        // A set file takes precedence, and any multipartData is then ignored.
        if (eitriAppUploadInput.file != null) {
            enrichedArgs = args.copy(
                data = readFile(eitriAppUploadInput.file)
            )
        } else if (eitriAppUploadInput.multipartData != null) {
            // LinkedTreeMap keeps insertion order, so fields go out in input-list order; a
            // repeated field name keeps its first position but takes the last item's value.
            val processedMultipartData = LinkedTreeMap<String, Any>();
            for (item in eitriAppUploadInput.multipartData) {
                if (item.file != null) {
                    val multipartFileDescriptor = MultipartFileDescriptor(
                        readFile(item.file),
                        item.file.fileName,
                        item.file.mimeType,
                        item.field
                    )
                    processedMultipartData[item.field] = multipartFileDescriptor
                    continue;
                }
                // An item with neither file nor value is sent as an empty string.
                processedMultipartData[item.field] = item.value ?: "";
            }
            // deepCopy leaves the caller's header object untouched; existing headers are kept,
            // while a content-type key with this exact spelling is overwritten.
            val newHeaders =
                args.config?.headers?.deepCopy()?.asJsonObject ?: JsonObject()
            newHeaders.addProperty("content-type", "multipart/form-data")

            // Without a config, a new HttpConfig carries only these headers.
            val newConfig =
                args.config?.copy(headers = newHeaders) ?: HttpConfig(headers = newHeaders)
            enrichedArgs = args.copy(
                data = processedMultipartData,
                config = newConfig
            )
        }
        return this.eitriAppHttpService.request(eitriAppUploadInput.method, enrichedArgs)
    }

    /**
     * fileService yields the content Base64-encoded. Decoding it returns the raw bytes.
     */
    private fun readFile(file: EitriFile): ByteArray {
        val fileEncode = this.fileService.encode(file)
        return Base64.decode(fileEncode.fileEncoded, Base64.DEFAULT)
    }
}
