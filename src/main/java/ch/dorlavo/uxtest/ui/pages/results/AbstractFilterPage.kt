/*
 * Base for a filter page: subclasses build a JavaFX node, return FilterParameters from getResult,
 * and may replace the no-op action trigger.
 */
package ch.dorlavo.uxtest.ui.pages.results

import javafx.scene.Node

abstract class AbstractFilterPage(val filter: FilterParameters,
                                  val target: FilterPage) {
    abstract fun build() : Node

    open val otherActionTrigger : (() -> Unit) get() = {

        }

    abstract fun getResult() : FilterParameters
}
