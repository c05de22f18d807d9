/*
 * Defines two scroll directions, which Gson writes and reads as lowercase "up" and "down".
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.annotations.SerializedName

enum class ScrollDirection {
    @SerializedName("up")
    UP,

    @SerializedName("down")
    DOWN
}
