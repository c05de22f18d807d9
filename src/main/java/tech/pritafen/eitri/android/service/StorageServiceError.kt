/*
 * Exception whose message prefixes the given text with Eitri.StorageServiceError.
 */
package tech.pritafen.eitri.android.service

class StorageServiceError(error: String) : Exception("Eitri.StorageServiceError.$error")
