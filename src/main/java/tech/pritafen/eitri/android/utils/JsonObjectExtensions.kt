package tech.pritafen.eitri.android.utils

import com.google.gson.JsonObject
import org.json.JSONObject

/** The same object as an org.json one, through its JSON text. */
fun JsonObject.toJsonOrgObject(): JSONObject = JSONObject(this.toString())
