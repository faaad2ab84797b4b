/*
 * Builds a three-option radio group that sets one tri-state field of the filter parameters, chosen
 * by target: null for all, true or false. The first build creates and caches the view; later calls
 * reuse it and only re-sync the selection through the update closure. The toggle listener writes
 * the user's choice into resultValue, and getResult copies that value into the matching field.
 * Targets other than SUCCESS and SECURE leave the filter unchanged.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.radiobutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.res.Resource
import javafx.scene.Node
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class RadioBoxFilterPage(
    filter: FilterParameters,
    target: FilterPage
) : AbstractFilterPage(
    filter = filter,
    target = target
), KoinComponent {

    private val resource by inject<Resource>()

    /**
     * Cached view; once set, build returns it instead of creating new controls.
     */
    private var content: Node? = null

    /**
     * Current choice for the targeted field: null means all, true or false mean only that outcome;
     * getResult reads it.
     */
    private var resultValue: Boolean? = null

    /**
     * Re-reads the field from filter and selects the matching toggle; it is assigned during the
     * first build, so it is set whenever content is non-null.
     */
    private lateinit var update: () -> Unit

    override fun build(): Node {
        // On repeat calls the cached view is reset to the filter's current value, so a selection
        // that getResult never read is discarded.
        content?.let {
            update()

            return it
        }

        return VBox(10.0).apply {
            togglegroup {
                val all = radiobutton {
                    // For SUCCESS the looked-up key is results.filterDialog.result.chip.all; for
                    // targets other than SUCCESS and SECURE it is the bare key all.
                    text = resource.getSafeString(
                        when (target) {
                            FilterPage.SUCCESS -> KEY_FORMAT.format(
                                KEY_SUCCESS,
                                KEY_ALL
                            )
                            FilterPage.SECURE -> KEY_FORMAT.format(
                                KEY_TLS,
                                KEY_ALL
                            )
                            else -> KEY_ALL
                        }
                    )
                }

                val ok = radiobutton {
                    // Builds a pair of a format key and an argument key, and the format text is
                    // filled with the argument's text. For SECURE, the text of
                    // results.filterDialog.tls.chip.only gets the text of
                    // results.filterDialog.tls.chip.true.
                    text = (when (target) {
                        FilterPage.SUCCESS -> KEY_FORMAT.format(
                            KEY_SUCCESS,
                            KEY_ONLY
                        ) to KEY_FORMAT.format(
                            KEY_SUCCESS,
                            KEY_TRUE
                        )
                        FilterPage.SECURE -> KEY_FORMAT.format(
                            KEY_TLS,
                            KEY_ONLY
                        ) to KEY_FORMAT.format(
                            KEY_TLS,
                            KEY_TRUE
                        )
                        else -> KEY_TRUE to ""
                    }).let { (format, key) ->
                        resource.getSafeString(format).format(resource.getSafeString(key))
                    }
                }

                // Same pattern as ok, with the false key as argument.
                val nok = radiobutton {
                    text = (when (target) {
                        FilterPage.SUCCESS -> KEY_FORMAT.format(
                            KEY_SUCCESS,
                            KEY_ONLY
                        ) to KEY_FORMAT.format(
                            KEY_SUCCESS,
                            KEY_FALSE
                        )
                        FilterPage.SECURE -> KEY_FORMAT.format(
                            KEY_TLS,
                            KEY_ONLY
                        ) to KEY_FORMAT.format(
                            KEY_TLS,
                            KEY_FALSE
                        )
                        else -> KEY_FALSE to ""
                    }).let { (format, key) ->
                        resource.getSafeString(format).format(resource.getSafeString(key))
                    }
                }

                update = {
                    resultValue = when (target) {
                        FilterPage.SUCCESS -> filter.success
                        FilterPage.SECURE -> filter.secure
                        else -> null
                    }
                    selectToggle(
                        when (resultValue) {
                            true -> ok
                            false -> nok
                            null -> all
                        }
                    )
                }
                // Sets the initial selection before the listener is attached, so this first
                // selection does not pass through the listener; update has already set
                // resultValue.
                update()

                // Maps the selected toggle back to resultValue. When a click clears the selection
                // (value null), old is reselected; that nested event sets resultValue, and this
                // call's null value falls to the no-op branch.
                selectedToggleProperty().addListener { _, old, value ->
                    // keep one option selected at all times
                    if (value == null && old != null) {
                        selectToggle(old)
                    }
                    when (value) {
                        all -> resultValue = null
                        ok -> resultValue = true
                        nok -> resultValue = false
                        else -> Unit
                    }
                }
            }
        }.also {
            content = it
        }
    }

    /**
     * Returns a copy of filter with only the targeted field replaced by resultValue.
     */
    override fun getResult(): FilterParameters {
        return when (target) {
            FilterPage.SUCCESS -> filter.copy(
                success = resultValue
            )
            FilterPage.SECURE -> filter.copy(
                secure = resultValue
            )
            else -> filter
        }
    }


    companion object {

        /**
         * The first %s is the field section (result or tls), the second the option (all, only,
         * true or false).
         */
        private const val KEY_FORMAT =
            "results.filterDialog.%s.chip.%s"

        private const val KEY_SUCCESS =
            "result"

        private const val KEY_TLS =
            "tls"

        private const val KEY_ONLY =
            "only"

        private const val KEY_ALL =
            "all"

        private const val KEY_TRUE =
            "true"

        private const val KEY_FALSE =
            "false"

    }

}
