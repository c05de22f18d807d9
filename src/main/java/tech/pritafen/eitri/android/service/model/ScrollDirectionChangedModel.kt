/*
 * Wraps a single ScrollDirection value as an object with one direction field.
 */
package tech.pritafen.eitri.android.service.model

data class ScrollDirectionChangedModel(
    val direction: ScrollDirection
)
