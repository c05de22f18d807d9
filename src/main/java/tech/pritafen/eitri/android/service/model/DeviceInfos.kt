/*
 * Device description: platform, OS version, model and brand, plus nested AndroidInfos details.
 */
package tech.pritafen.eitri.android.service.model

data class DeviceInfos(
    val platform: String,
    val osVersion: String,
    val model: String,
    val brand: String,
    val android: AndroidInfos
)
