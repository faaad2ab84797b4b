/*
 * Click handler that replaces the app version label's text with its stored version and version
 * code, separated by a space.
 */
package ch.dorlavo.uxtest.ui.pages.results

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class BaseResultDetailsControllerInitHandler<RESULT_TYPE : Result>(
    baseResultDetails: BaseResultDetails,
) : EventHandler<MouseEvent> {
    private val thisApply = baseResultDetails

    override fun handle(it: MouseEvent) {

        // show ver-code on click
        thisApply.mAppVersionValue.also { label ->
            val av = label.properties["appVersion"]
            val ac = label.properties["appVersionCode"]

            // Nothing changes unless both properties are set. For example, "1.2" and "34" give the
            // text "1.2 34".
            if (av == null || ac == null) return@also

            label.text = "${av} ${ac}"
        }
    }
}
