/*
 * Delegates to the owning fragment, which shows its error screen on each execute.
 */
package tech.pritafen.eitri.android.internal

class CacheClearAction(private val owner: EitriAppLoaderFragment) {
    fun execute() {
        owner.showErrorScreen()
    }
}
