/*
 * Holds optional camera capture settings; every field may be null.
 */
package tech.pritafen.eitri.android.service.model

data class CameraTakePictureInput(
    val quality: Float?,
    val width: Double?,
    val height: Double?,
    val keepAspectRatio: Boolean?,
)
