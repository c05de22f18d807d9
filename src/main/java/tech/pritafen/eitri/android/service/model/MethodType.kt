/*
 * Two method kinds, NATIVE and RAW, with no extra data per constant.
 */
package tech.pritafen.eitri.android.service.model

enum class MethodType {
	NATIVE,
	RAW
}
