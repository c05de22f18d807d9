package tech.pritafen.eitri.android.publicModels

/**
 * Configuration for custom Certificate Authority (CA) trust.
 *
 * @property certificateResourceIds Array of raw resource IDs containing certificate files.
 */
data class CustomCaTrustConfig(
    val certificateResourceIds: IntArray
) {
    /**
     * Generated equality would compare the IntArray by reference; this compares its elements in
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomCaTrustConfig

        return certificateResourceIds.contentEquals(other.certificateResourceIds)
    }

    /**
     * A content-based hash keeps hashCode consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        return certificateResourceIds.contentHashCode()
    }

    override fun toString(): String {
        return "CustomCaTrustConfig(certificateResourceIds=${certificateResourceIds.contentToString()})"
    }
}
