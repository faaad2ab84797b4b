/*
 * Builds the detail view for a buffer bloat result on top of BaseResultDetails.
 * createDetailsContent adds children to the VBox in a fixed order: a measurement card with an
 * extra type row, three phase result cards, then the connection, reference system and notes cards.
 * The lateinit labels and cards are assigned during that build, so they must not be read before it
 * runs. The controller is created lazily and cached. Previous/next navigation depends only on
 * whether the result carries neighbour ids.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class BufferBloatResultDetails(isDialog: Boolean = false) : BaseResultDetails<BufferBloatResult>(isDialog) {

    /**
     * Denotes whether this dialog is a pop-up dialog.
     */
    override var isDialog: Boolean = isDialog
    /**
     * Backing field for controller; stays null until controller is first read.
     */
    private var iController: BufferBloatResultDetailsController? = null

    /**
     * Assigned in createDetailsContent; reading any of these cards earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var unsaturatedCard: BufferBloatPhaseResultCard
    internal lateinit var saturatedDownloadCard: BufferBloatPhaseResultCard
    internal lateinit var saturatedUploadCard: BufferBloatPhaseResultCard

    /**
     * The title label of the type property of the measurement.
     *
     */
    internal lateinit var mTypeTitle: Label

    /**
     * The value label of the type property of the measurement.
     *
     */
    internal lateinit var mTypeValue: Label

    override val controller: BufferBloatResultDetailsController
        // The controller is created on first use and cached, so every later read returns the same
        // controller.
        get() = iController ?: BufferBloatResultDetailsController(this).apply {
            iController = this
        }

    override fun VBox.createDetailsContent() {
        // measurement
        createMeasurementCard { indexBefore ->
            // add type
            add(0, 1 + indexBefore) {
                Label().also {
                    mTypeTitle = it
                    it.text = "Type"
                }
            }
            add(1, 1 + indexBefore) {
                Label().also {
                    mTypeValue = it
                    it.maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(it, Priority.ALWAYS)
                    it.text = "--"
                }
            }
            // end add type
            1 + indexBefore
        }

        // unsaturated
        BufferBloatPhaseResultCard().also { it ->
            it.initAndBuild().also { card ->
                card.managedProperty().bind(card.visibleProperty())
                // Because managed follows visible, the card takes no layout space while emptyLabel
                // is shown.
                card.visibleProperty().bind(emptyLabel.visibleProperty().not())
                children.add(card)
            }
            // Keeps the wrapper object, not the node returned by initAndBuild.
            unsaturatedCard = it
        }
        BufferBloatPhaseResultCard().also { it ->
            it.initAndBuild().also { card ->
                card.managedProperty().bind(card.visibleProperty())
                card.visibleProperty().bind(emptyLabel.visibleProperty().not())
                children.add(card)
            }
            saturatedDownloadCard = it
        }
        BufferBloatPhaseResultCard().also { it ->
            it.initAndBuild().also { card ->
                card.managedProperty().bind(card.visibleProperty())
                card.visibleProperty().bind(emptyLabel.visibleProperty().not())
                children.add(card)
            }
            saturatedUploadCard = it

        }
        // connection
        createConnectionCard()
        // reference system
        createReferenceSystemCard()
        // notes
        createNotesCard()
    }

    override fun BufferBloatResult.hasPrevious(): Boolean {
        // A null previousResultId reports that there is no earlier result to move to.
        return previousResultId != null
    }

    override fun BufferBloatResult.hasNext(): Boolean {
        return nextResultId != null
    }

    override fun Any.onCorrectResultType(op: (BufferBloatResult) -> Unit) {
        // A value of any other type is ignored, and op is not called.
        when (this) {
            is BufferBloatResult -> op(this)
        }
    }
}
