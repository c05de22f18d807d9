/*
 * Sets the JVM facade class name to MediaSessionServiceKt, so Java code reaches this constant
 * through that class.
 */
@file:JvmName("MediaSessionServiceKt")

package tech.pritafen.eitri.android.service

const val MEDIA_SESSION_TAG = "EitriMediaSession"
