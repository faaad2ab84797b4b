/*
 * Delegate for the notes dirty flag. After each change, it enables the save button and sets the
 * DIRTY pseudo-class on the notes text area while the flag is true.
 */
package ch.dorlavo.uxtest.ui.pages.results

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class NotesDirtyObservable<RESULT_TYPE : Result>(
    initialValue: Boolean,
    private val controller: BaseResultDetailsController<RESULT_TYPE>,
    private val uiInlined: BaseResultDetails,
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        val dirty = newValue

        // While the controller ignores notes changes, the flag still takes its new value, but the
        // controls keep their current state.
        if (controller.ignoreNotesChanges) return

        uiInlined.notesSaveButton.apply { isDisable = !dirty }
        uiInlined.notesTextArea.apply { pseudoClassStateChanged(BaseResultDetailsController.DIRTY, dirty) }
    }
}
