/*
 * Parses a sample bridge JSON message into TestModel with Gson and prints it.
 */
package tech.pritafen.eitri.android

import com.google.gson.Gson

fun main() {
    val gson = Gson()
    val jsonString = """{"args":{"a":1,"b":2},"namespace":"math","methodName":"sum"}"""
    val bridgeMessageInput = gson.fromJson(jsonString, TestModel::class.java)
    println(bridgeMessageInput)
}
