/*
 * Synchronized list of stacked app entries across all tabs, where push appends and lookups search
 * from the end so the most recently pushed match is the one found.
 */
package tech.pritafen.eitri.android.customNavigation

class TabStackedNavigation {
    private val entries = mutableListOf<StackedEitriAppEntry>()

    @Synchronized
    fun push(entry: StackedEitriAppEntry) { entries.add(entry) }

    @Synchronized
    fun topFor(tabIdx: Int): StackedEitriAppEntry? =
        entries.lastOrNull { it.tabIdx == tabIdx }

    @Synchronized
    fun remove(instanceId: String): StackedEitriAppEntry? {
        val found = entries.lastOrNull { it.instanceId == instanceId } ?: return null
        entries.remove(found)
        return found
    }

    @Synchronized
    fun contains(instanceId: String): Boolean = entries.any { it.instanceId == instanceId }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    @Synchronized
    fun all(): List<StackedEitriAppEntry> = entries.toList()

    @Synchronized
    fun clear() { entries.clear() }
}
