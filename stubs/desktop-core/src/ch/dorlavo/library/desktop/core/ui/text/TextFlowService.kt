// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.text), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.text

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.text.Text

/**
 * Turns a marked-up text (from the string bundle) into nodes for a TextFlow:
 * `<b>bold</b>`, `<i>italic</i>`, and line breaks as `\n` or `<br>`. Other text stays as it is.
 */
class TextFlowService private constructor() {
    companion object {
        private val shared by lazy { TextFlowService() }
        fun getInstance() = shared

        private val tag = Regex("<(/?)(b|i|br)\\s*/?>", RegexOption.IGNORE_CASE)
    }

    fun nodeListFromString(text: String): ObservableList<Node> {
        val nodes = FXCollections.observableArrayList<Node>()
        var bold = false
        var italic = false
        var at = 0
        fun emit(part: String) {
            if (part.isEmpty()) return
            nodes += Text(part).apply {
                // markup-text takes the theme's text colour (core.css), readable in both themes.
                styleClass.addAll("text", "markup-text")
                if (bold) styleClass.add("text-bold")
                if (italic) styleClass.add("text-italic")
                style = listOfNotNull("-fx-font-weight: bold;".takeIf { bold }, "-fx-font-style: italic;".takeIf { italic }).joinToString(" ")
            }
        }
        for (m in tag.findAll(text)) {
            emit(text.substring(at, m.range.first))
            val closing = m.groupValues[1] == "/"
            when (m.groupValues[2].lowercase()) {
                "b" -> bold = !closing
                "i" -> italic = !closing
                "br" -> emit("\n")
            }
            at = m.range.last + 1
        }
        emit(text.substring(at))
        return nodes
    }
}
