/*
 * Exception carrying a mutable details value of any type, with no message or cause passed to the
 * base.
 */
package tech.pritafen.eitri.android.service.model

class SuperAppServiceError(var details: Any) : Exception()
