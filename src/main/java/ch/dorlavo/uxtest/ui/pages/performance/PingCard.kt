/*
 * Builds a JavaFX card that shows ping results as a grid: a header row with column subtitles, then
 * one row each for minimum, average, jitter and packet loss, with every value starting as "--".
 * The card is built lazily and only once, on the first call of build. Its labels are kept in
 * internal fields, and the card passes itself to a PingCardController, so that controller can
 * reach them. init marks the component as initiated and starts the controller, and dispose
 * forwards to it. Only the ICMP phase adds a second value column; in other phases those labels are
 * never created.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.fx.constraintsForColumn
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.performance.PerformancePhase
import javafx.geometry.HPos
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

/**
 * Card with the ping results: minimum, average, jitter and packet loss.
 * The first value column shows the gateway; in the ICMP phase a second
 * column shows the reference system.
 */
class PingCard(val phase: PerformancePhase) : UIComponent<Any, Any>, Disposable {
    /**
     * Lazy, so the controller is constructed on the first call of init or dispose rather than when
     * the card is created; it receives this card, which gives it access to the internal label
     * fields.
     */
    private val controller : PingCardController by lazy {
        PingCardController(this, phase)
    }

    /**
     * Cache for the built card; null until the root getter runs for the first time, then holds the
     * same Pane for every later call.
     */
    private var shadowRoot: Pane? = null

    /**
     * Assigned only inside the root getter, so reading it before build has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane

    /**
     * Nullable because subTitle2 is created only in the ICMP phase; subTitle1 is set by every
     * build, but stays null until then.
     */
    internal var subTitle1 : Label? = null
    internal var subTitle2 : Label? = null

    internal lateinit var minimumTitle: Label
    internal lateinit var averageTitle: Label
    internal lateinit var jitterTitle: Label
    internal lateinit var packetLossTitle: Label

    internal lateinit var minimum1Value: Label
    internal lateinit var average1Value: Label
    internal lateinit var jitter1Value: Label
    internal lateinit var packetLoss1Value: Label

    /**
     * The second-column values are assigned only when phase is ICMP; in any other phase, touching
     * these lateinit fields throws, so check the phase first.
     */
    internal lateinit var minimum2Value: Label
    internal lateinit var average2Value: Label
    internal lateinit var jitter2Value: Label
    internal lateinit var packetLoss2Value: Label

    /**
     * Builds the whole card on first access and stores it in shadowRoot; later reads skip
     * construction and return the cached Pane, so labels are never created twice.
     */
    private val root: Pane
        get() {
            var localRef = shadowRoot
            if (localRef == null) {
                cardPane = createCardPane(
                    fillWidth = true
                ) { title, _ ->
                    title.text = "Ping (TCP)"
                    maxWidth = Double.MAX_VALUE
                    cardContentGrid(FXSize(115.0, max = 130.0)) { _, _ ->
                        maxWidth = Double.MAX_VALUE

                        // In the ICMP phase, column 0 (the titles) absorbs spare width, column 1
                        // (gateway) is fixed at 70 and right-aligned, and column 2 (reference
                        // system) takes any remaining width. The safe calls skip a column whose
                        // constraints come back null; outside ICMP no constraints are set here.
                        if (PerformancePhase.ICMP == phase) {
                            constraintsForColumn(0)?.apply {
                                maxWidth = Double.MAX_VALUE
                                hgrow = Priority.ALWAYS
                            }
                            constraintsForColumn(1)?.apply {
                                minWidth = 70.0
                                maxWidth = 70.0
                                hgrow = Priority.NEVER
                                halignment = HPos.RIGHT
                            }
                            constraintsForColumn(2)?.apply {
                                maxWidth = Double.MAX_VALUE
                                halignment = HPos.RIGHT
                            }
                        }

                        // Row index shared by all add calls: the header is row 0, then minimum 1,
                        // average 2, jitter 3 and packet loss 4; each row++ must stay between
                        // metrics or rows would overlap.
                        var row = 0
                        // The header starts in column 1, leaving column 0 empty above the metric
                        // titles.
                        add(1, row) {
                            Label().apply {
                                subTitle1 = this
                                styleClass.add("subtitle")
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                text = "Gateway"
                                // Gateway does not wrap, while the reference-system subtitle below
                                // wraps, so only the longer heading can break across lines.
                                isWrapText = false
                            }
                        }

                        if (PerformancePhase.ICMP == phase) {
                            add(2, row) {
                                Label().apply {
                                    subTitle2 = this
                                    styleClass.add("subtitle")
                                    textAlignment = TextAlignment.RIGHT
                                    alignment = Pos.CENTER_RIGHT
                                    maxWidth = Double.MAX_VALUE
                                    text = "Reference System"
                                    isWrapText = true
                                }
                            }
                        }

                        // Moves from the header row to the first metric row.
                        row++

                        add(0, row) {
                            Label().apply {
                                minimumTitle = this
                                text = "Minimum"
                            }
                        }
                        add(1, row) {
                            Label().apply {
                                minimum1Value = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                // Hgrow plus maxWidth lets the label fill its cell, so
                                // CENTER_RIGHT puts the number against the cell's right edge and
                                // all values line up on the right.
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                // Placeholder until a value is set; every value label in both
                                // columns starts this way.
                                text = "--"
                            }
                        }
                        if (PerformancePhase.ICMP == phase) {
                            add(2, row) {
                                Label().apply {
                                    minimum2Value = this
                                    textAlignment = TextAlignment.RIGHT
                                    alignment = Pos.CENTER_RIGHT
                                    maxWidth = Double.MAX_VALUE
                                    GridPane.setHgrow(this, Priority.ALWAYS)
                                    text = "--"
                                }
                            }
                        }

                        // Moves to the average row.
                        row++

                        add(0, row) {
                            Label().apply {
                                averageTitle = this
                                text = "Average"
                            }
                        }
                        add(1, row) {
                            Label().apply {
                                average1Value = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                text = "--"
                            }
                        }
                        if (PerformancePhase.ICMP == phase) {
                            add(2, row) {
                                Label().apply {
                                    average2Value = this
                                    textAlignment = TextAlignment.RIGHT
                                    alignment = Pos.CENTER_RIGHT
                                    maxWidth = Double.MAX_VALUE
                                    GridPane.setHgrow(this, Priority.ALWAYS)
                                    text = "--"
                                }
                            }
                        }

                        // Moves to the jitter row.
                        row++

                        add(0, row) {
                            Label().apply {
                                jitterTitle = this
                                text = "Jitter [\u00f8]"
                            }
                        }
                        add(1, row) {
                            Label().apply {
                                jitter1Value = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                text = "--"
                            }
                        }
                        if (PerformancePhase.ICMP == phase) {
                            add(2, row) {
                                Label().apply {
                                    jitter2Value = this
                                    textAlignment = TextAlignment.RIGHT
                                    alignment = Pos.CENTER_RIGHT
                                    maxWidth = Double.MAX_VALUE
                                    GridPane.setHgrow(this, Priority.ALWAYS)
                                    text = "--"
                                }
                            }
                        }

                        // Moves to the packet loss row.
                        row++

                        add(0, row) {
                            Label().apply {
                                packetLossTitle = this
                                text = "Packet Loss"
                            }
                        }
                        add(1, row) {
                            Label().apply {
                                packetLoss1Value = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                text = "--"
                                // Unlike the other value labels, the gateway packet-loss value may
                                // wrap, so long text breaks onto more lines instead of being cut
                                // off.
                                isWrapText = true
                            }
                        }
                        if (PerformancePhase.ICMP == phase) {
                            add(2, row) {
                                Label().apply {
                                    packetLoss2Value = this
                                    textAlignment = TextAlignment.RIGHT
                                    alignment = Pos.CENTER_RIGHT
                                    maxWidth = Double.MAX_VALUE
                                    GridPane.setHgrow(this, Priority.ALWAYS)
                                    text = "--"
                                }
                            }
                        }
                    }
                }
                // Caching the card here is what makes later calls of the getter return the same
                // Pane instead of building a new one.
                shadowRoot = cardPane.card
                localRef = cardPane.card
            }
            return localRef
        }

    /**
     * Set to true by init; build does not check it, so a card can be built before it is initiated.
     */
    override var isInitiated: Boolean = false

    /**
     * Sets the flag first, then starts the controller; the controller is created here if it does
     * not exist yet.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    /**
     * No init parameter is supplied; init ignores its param anyway.
     */
    override val initParam: Any? get() {
        return null
    }

    /**
     * Ignores param; every call returns the same cached root, so adding the result to two parents
     * would move one node rather than copy it.
     */
    override fun build(param: Any?): Pane {
        return root
    }

    /**
     * No build parameter is supplied; build does not use one.
     */
    override val buildParam: Any? get() {
        return null
    }

    /**
     * Only forwards to the controller; the cached root and the labels stay in place.
     */
    override fun dispose() {
        controller.dispose()
    }
}
