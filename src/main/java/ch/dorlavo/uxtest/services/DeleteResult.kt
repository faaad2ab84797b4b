/*
 * Outcome of a delete, with each constant carrying a lowercase string value.
 */
package ch.dorlavo.uxtest.services

enum class DeleteResult(val value: String) {
    SUCCESS("success"),
    PARTIAL_FAILURE("partial_failure"),
    COMPLETE_FAILURE("complete_failure"),
    ABORTED("aborted")
}
