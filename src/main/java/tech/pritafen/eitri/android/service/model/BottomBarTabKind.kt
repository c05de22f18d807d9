/*
 * Bottom-bar tab kinds, which Gson reads and writes under camelCase names.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.annotations.SerializedName

enum class BottomBarTabKind {
    @SerializedName("eitriApp")
    EITRI_APP,

    @SerializedName("customView")
    CUSTOM_VIEW,

    @SerializedName("customAction")
    CUSTOM_ACTION
}
