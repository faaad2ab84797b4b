// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.utils), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.utils

import javafx.geometry.Orientation
import javafx.scene.control.ListView
import javafx.scene.control.ScrollBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextArea
import javafx.scene.control.skin.ScrollPaneSkin

/** A transparent scroll pane with slim bars; [vBar] is its vertical bar. */
class PrettyScrollPane : ScrollPane() {
    val vBar: ScrollBar = ScrollBar().apply { orientation = Orientation.VERTICAL }

    init {
        styleClass.add("pretty-scroll-pane")
        isFitToWidth = true
        hbarPolicy = ScrollBarPolicy.NEVER
    }

    override fun createDefaultSkin() = object : ScrollPaneSkin(this) {
        init {
            // The skin's own vertical bar is exposed as vBar: its visibility follows it.
            (children.firstOrNull { it is ScrollBar && it.orientation == Orientation.VERTICAL } as? ScrollBar)?.let { bar ->
                vBar.visibleProperty().bind(bar.visibleProperty())
            }
        }
    }
}

/** A list view with slim bars; hiding [hBar] hides its horizontal bar (style class "no-hbar"). */
class PrettyListView<T> : ListView<T>() {
    val hBar: ScrollBar = ScrollBar().apply { orientation = Orientation.HORIZONTAL }

    init {
        styleClass.add("pretty-list-view")
        hBar.visibleProperty().subscribe { visible -> if (visible) styleClass.remove("no-hbar") else if ("no-hbar" !in styleClass) styleClass.add("no-hbar") }
    }
}

/** A text area styled like the cards' text. */
class PrettyTextArea : TextArea() {
    init {
        styleClass.add("pretty-text-area")
        isWrapText = true
    }
}
