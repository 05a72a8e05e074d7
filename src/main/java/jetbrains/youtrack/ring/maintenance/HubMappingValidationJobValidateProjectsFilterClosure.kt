/*
 * Prepares a Filter with topAll and a query matching entries that have no resource and are not
 * global.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.client.Filter

internal object HubMappingValidationJobValidateProjectsFilterClosure : (Filter) -> Unit {
    override fun invoke(filter: Filter) {
        filter.topAll()
        filter.query("not has: resource and not is: global")
    }
}
