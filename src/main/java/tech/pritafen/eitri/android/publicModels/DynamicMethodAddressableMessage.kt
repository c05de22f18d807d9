package tech.pritafen.eitri.android.publicModels

/**
 * A message addressed by promise id, slug and Eitri machine instance id, carrying the raw
 * message from its origin.
 */
data class DynamicMethodAddressableMessage(
    val promiseId: String,
    val slug: String,
    val rawMessageFromOrigin: String,
    val eitriMachineInstanceId: String
)
