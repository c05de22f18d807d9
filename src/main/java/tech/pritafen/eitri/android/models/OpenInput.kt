/*
 * Names a slug with optional params and restoration JSON; replace and resetStack default to false.
 */
package tech.pritafen.eitri.android.models

import com.google.gson.JsonObject

data class OpenInput(
  val slug: String,
  val initParams: JsonObject? = null,
  val restorationContext: JsonObject? = null,
  val replace: Boolean = false,
  val resetStack: Boolean = false
)
