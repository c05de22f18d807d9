/*
 * Bundles the environment, nullable safe area insets and two version strings, with platform
 * defaulting to "android" unless overridden.
 */
package tech.pritafen.eitri.android.service.model

import tech.pritafen.eitri.android.models.SafeAreaInsets

data class SuperAppDataDTO(
    val env: String,
    val safeAreaInsets: SafeAreaInsets?,
    val platform: String = "android",
    val eitriVersion: String,
    val version: String
)
