/*
 * Holds the Android platform API level as a single integer.
 */
package tech.pritafen.eitri.android.service.model

data class AndroidInfos(val apiLevel: Int)
