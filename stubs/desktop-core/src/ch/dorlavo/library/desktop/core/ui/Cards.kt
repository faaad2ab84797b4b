// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import javafx.animation.FadeTransition
import javafx.event.EventTarget
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.input.MouseEvent
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Duration

/** A card: [card] holds the [header] row (with [title] and [icon]) above the [content] box. */
class CardPane(val card: VBox, val header: HBox, val title: Label, val icon: Label, val content: VBox)

/**
 * Builds a card. [op] fills the content box and receives the title and icon labels. With
 * [onHeaderClick], a click on the header hands (event, header, content box) to it; else a
 * [collapsible] card folds its content on a header click.
 */
fun createCardPane(
    title: String? = null,
    icon: Node? = null,
    width: FXSize? = null,
    height: FXSize? = null,
    collapsible: Boolean = false,
    showHeader: Boolean = true,
    fillWidth: Boolean = false,
    fillHeight: Boolean = false,
    scrollable: Boolean = false,
    transparent: Boolean = false,
    headerRight: Node? = null,
    rounded: Boolean = true,
    spacing: Double = 10.0,
    onHeaderClick: ((MouseEvent, HBox, VBox) -> Unit)? = null,
    op: VBox.(title: Label, icon: Label) -> Unit = { _, _ -> },
): CardPane {
    val titleLabel = Label(title ?: "").apply {
        styleClass.add("card-title")
        maxWidth = Double.MAX_VALUE
        hgrow = Priority.ALWAYS
    }
    val iconLabel = Label().apply { styleClass.add("card-icon"); graphic = icon }
    val header = HBox(5.0, titleLabel).apply {
        styleClass.add("card-header")
        alignment = Pos.CENTER_LEFT
        headerRight?.let { children += it }
        children += iconLabel
        isVisible = showHeader
        isManaged = showHeader
    }
    val content = VBox(spacing).apply { styleClass.add("card-content") }
    val card = VBox(header).apply {
        styleClass.add("ux-card")
        if (rounded) styleClass.add("rounded")
        if (transparent) styleClass.add("transparent")
        applySize(width, height)
        if (fillWidth) maxWidth = Double.MAX_VALUE
        if (fillHeight) maxHeight = Double.MAX_VALUE
    }
    // The content takes the height the card is given (a list that grows fills a stretched card).
    content.vgrow = Priority.ALWAYS
    if (scrollable) {
        card.children += PrettyScrollPane().apply {
            this.content = content
            isFitToWidth = true
            vgrow = Priority.ALWAYS
        }
        content.adjustScrollSpeed(card.children.last() as ScrollPane)
    } else {
        card.children += content
    }
    when {
        onHeaderClick != null -> header.setOnMouseClicked { onHeaderClick(it, header, content) }
        collapsible -> header.setOnMouseClicked { content.isVisible = !content.isVisible; content.isManaged = content.isVisible }
    }
    content.op(titleLabel, iconLabel)
    return CardPane(card, header, titleLabel, iconLabel, content)
}

/** [createCardPane], added to the receiver. */
fun EventTarget.cardPane(title: String? = null, fillHeight: Boolean = false, op: VBox.(title: Label, icon: Label) -> Unit = { _, _ -> }): CardPane =
    createCardPane(title = title, fillHeight = fillHeight, op = op).also { addChildIfPossible(it.card) }

/** A new separator line between parts of a card's content (a new node on each read). */
val cardContentSeparator: Separator get() = Separator().apply { styleClass.add("card-content-separator") }

/** A two-column grid whose column widths come from the sizes; [op] receives them for the cells. */
fun buildCardContentGrid(widthCol0: FXSize? = null, widthCol1: FXSize? = null, op: GridPane.(FXSize?, FXSize?) -> Unit = { _, _ -> }): GridPane =
    GridPane().apply {
        styleClass.add("card-content-grid")
        hgap = 10.0
        vgap = 8.0
        maxWidth = Double.MAX_VALUE
        columnConstraints.addAll(ColumnConstraints().sized(widthCol0), ColumnConstraints().sized(widthCol1).apply { hgrow = Priority.ALWAYS })
        op(widthCol0, widthCol1)
    }

private fun ColumnConstraints.sized(size: FXSize?) = apply {
    size?.min?.let { minWidth = it.toDouble() }
    size?.pref?.let { prefWidth = it.toDouble() }
    size?.max?.let { maxWidth = it.toDouble() }
}

fun EventTarget.cardContentGrid(widthCol0: FXSize? = null, widthCol1: FXSize? = null, op: GridPane.(FXSize?, FXSize?) -> Unit = { _, _ -> }): GridPane =
    buildCardContentGrid(widthCol0, widthCol1, op).also { addChildIfPossible(it) }

fun CardPane.cardContentGrid(widthCol0: FXSize? = null, widthCol1: FXSize? = null, op: GridPane.(FXSize?, FXSize?) -> Unit = { _, _ -> }): GridPane =
    content.cardContentGrid(widthCol0, widthCol1, op)

/** Puts the node [op] returns into the grid cell; returns it. */
fun <T : Node> GridPane.add(column: Int = 0, row: Int = 0, colSpan: Int = 1, rowSpan: Int = 1, op: () -> T): T =
    op().also { add(it, column, row, colSpan, rowSpan) }

/**
 * Folds and unfolds card contents. [exclusive] keeps at most one of [cards] open; [group], when
 * given, is scrolled to an opened card.
 */
class ToggleCardHelper(val noAnimation: Boolean = false, val exclusive: Boolean = false, val group: ScrollPane? = null) {
    val cards: MutableList<CardPane> = mutableListOf()

    /** The nodes that fold: the content box, or everything below the header when given the whole card. */
    private fun foldable(header: HBox, content: VBox?): List<Node> = when {
        content == null -> emptyList()
        header in content.children -> content.children.filter { it !== header }
        else -> listOf(content)
    }

    private fun isShown(header: HBox, content: VBox?) = foldable(header, content).any { it.isVisible }

    fun show(header: HBox, content: VBox?, noAnimation: Boolean = this.noAnimation) {
        header.pseudoClassStateChanged(EXPANDED, true)
        foldable(header, content).forEach { node ->
            node.isVisible = true
            node.isManaged = true
            if (!noAnimation) FadeTransition(Duration.millis(200.0), node).apply { fromValue = 0.0; toValue = 1.0 }.play()
        }
        group?.let { scroll ->
            val card = content ?: header
            scroll.content?.let { c ->
                val y = c.sceneToLocal(card.localToScene(card.boundsInLocal)).minY
                val free = c.layoutBounds.height - scroll.viewportBounds.height
                if (free > 0) scroll.vvalue = (y / free).coerceIn(0.0, 1.0) * (scroll.vmax - scroll.vmin) + scroll.vmin
            }
        }
    }

    fun hide(header: HBox, content: VBox?, noAnimation: Boolean = this.noAnimation) {
        header.pseudoClassStateChanged(EXPANDED, false)
        foldable(header, content).forEach { node ->
            if (noAnimation) {
                node.isVisible = false
                node.isManaged = false
            } else {
                FadeTransition(Duration.millis(200.0), node).apply {
                    fromValue = node.opacity; toValue = 0.0
                    setOnFinished { node.isVisible = false; node.isManaged = false; node.opacity = 1.0 }
                }.play()
            }
        }
    }

    /** Toggles this card alone; returns whether it is now shown. */
    fun toggleCardContent(e: MouseEvent?, header: HBox, content: VBox?, noAnimation: Boolean = this.noAnimation): Boolean {
        val show = !isShown(header, content)
        if (show) show(header, content, noAnimation) else hide(header, content, noAnimation)
        return show
    }

    /** Toggles (or with [forceHide] hides or shows) the card; exclusive helpers close the others. Returns whether it is shown. */
    fun toggleCard(e: MouseEvent?, header: HBox, content: VBox?, forceHide: Boolean? = null, noAnimation: Boolean = this.noAnimation): Boolean {
        val show = forceHide?.not() ?: !isShown(header, content)
        if (show && exclusive) cards.filter { it.header !== header }.forEach { hide(it.header, it.content, noAnimation) }
        if (show) show(header, content, noAnimation) else hide(header, content, noAnimation)
        return show
    }

    private companion object {
        val EXPANDED: javafx.css.PseudoClass = javafx.css.PseudoClass.getPseudoClass("expanded")
    }
}
