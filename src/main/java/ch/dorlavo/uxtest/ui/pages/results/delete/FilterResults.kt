package ch.dorlavo.uxtest.ui.pages.results.delete

/**
 * Filters results based on the current FilterParameters.
 */
fun DeleteResultDialogController.filterResults(): List<Any> {
    // A null held filter throws a NullPointerException in the filter lambda below; an empty
    // snapshot returns an empty list without reading it.
    val results = allResults.toList() // Create snapshot
    val filter = filterHolder.value

    return results.filter { result ->
        matchesFilter(result, filter!!)
    }
}
