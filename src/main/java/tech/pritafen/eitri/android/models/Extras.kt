/*
 * Holds a single required cid string, with no other members.
 */
package tech.pritafen.eitri.android.models

data class Extras (val cid: String) {}
