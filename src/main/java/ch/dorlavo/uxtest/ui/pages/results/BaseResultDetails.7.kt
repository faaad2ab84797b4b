package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.utils.PrettyTextArea
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignS

abstract class BaseResultDetails<RESULT_TYPE> : UIComponent<Any, Any>, Disposable, IsDialog,
    NamedHandler {

    // *** COMPONENTS ***

    // connection

    private fun VBox.fillConnectionCard(title: Label, icon: Label) {
        title.text = "Connection"
        icon.graphic = HBox(3.0).apply {
            cIconBox = this
            alignment = Pos.CENTER
        }
        maxWidth = Double.MAX_VALUE
        cGrid = cardContentGrid(
            FXSize(min = 200.0, max = 250.0),
            FXSize(max = Double.MAX_VALUE)
        ) { _, _ ->
        }
    }

    // reference system

    private fun styleReferenceInfoLabel(label: Label) {
        label.style = """-fx-border-color: -box-background; -fx-border-radius: 10; -fx-background-color: -new-color-itr; -fx-background-radius: 10;-fx-padding: 2 3 2 3; -fx-text-fill: white; -fx-font-size: 9.0;"""
        // This shifts the badge 10 px left of its laid-out position. Each call subtracts again, so
        // styling the same label twice moves it 20 px.
        label.translateX -= 10
    }

    private fun GridPane.fillReferenceSystemGrid() {
        maxWidth = Double.MAX_VALUE
        // Each title goes in column 0 and its value in column 1. Only the value call advances row,
        // so the five pairs fill rows 0 to 4.
        var row = 0

        add(0, row) {
            Label().apply {
                // Visibility follows the managed flag, so setting managed to false hides this row
                // and frees its space in one step. Because visible is bound, setting it directly
                // throws.
                visibleProperty().bind(managedProperty())
                rServerNameTitle = this
                text = "Server"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rServerNameValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                // The "--" placeholder shows until a value is set.
                text = "--"
            }
        }
        add(0, row) { Label().apply { rHostnameTitle = this; text = "Host" } }
        add(1, row++) {
            Label().apply {
                rHostnameValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) { Label().apply { rServerIpTitle = this; text = "IP" } }
        add(1, row++) {
            Label().apply {
                rServerIpValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCityTitle = this
                text = "Town"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCityValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        add(0, row) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCountryTitle = this
                text = "Country"
            }
        }
        add(1, row++) {
            Label().apply {
                visibleProperty().bind(managedProperty())
                rCountryValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
    }

    // traceroute

    private fun GridPane.fillTraceRouteGrid() {
        maxWidth = Double.MAX_VALUE
        var row = 0

        // Separator
        add(0, row++, 2, 1) { cardContentSeparator }

        // The header spans both columns so it is not squeezed into the 200 to 250 px title column.
        add(0, row++, 2, 1) {
            Label().apply {
                trHeader = this
                styleClass.add("text-bold")
                text = "Traceroute"
            }
        }
        add(0, row) {
            Label().apply {
                trHopsTitle = this
                text = "Hops to Reference System"
                // Wrapping keeps the long title within the title column's 250 px maximum.
                isWrapText = true
            }
        }
        add(1, row++) {
            Label().apply {
                trHopsValue = this
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }
        // The button shares row 2 with the hops value but sits one row lower in column 1, leaving
        // column 0 empty.
        add(1, row) {
            Button().apply {
                trShowDetails = this
                styleClass.add("secondary")
                text = "Show Details..."
                action { controller.showTracerouteDetails() }
            }
        }

        // hidden grids take no space in the layout
        managedProperty().bind(visibleProperty())
        // The traceroute section starts hidden. Here managed follows visible, the reverse of the
        // reference labels, so toggle it through isVisible and never set managed directly.
        isVisible = false
    }

    // reference system card

    private fun VBox.fillReferenceSystemCard(title: Label, icon: Label) {
        title.text = "Reference System"
        // The StackPane draws the info label on top of the server icon, both centred.
        icon.graphic = StackPane().apply {
            alignment = Pos.CENTER

            children.add(createMaterialIcon(MaterialDesignS.SERVER, 16))
            rInfoLabel = label {
                styleReferenceInfoLabel(this)
            }
        }.also { rIconGraphic = it }
        maxWidth = Double.MAX_VALUE
        cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillReferenceSystemGrid()
        }
        // The grid is kept in traceRouteGrid so it can be shown later.
        traceRouteGrid = cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillTraceRouteGrid()
        }
    }

    // notes

    private fun styleNotesButton(materialButton: Button) {
        materialButton.styleClass.addAll("button-transparent", "menu-ltd-effect")
        // Equal min and max sizes fix the button at 16 by 16 px, whatever its content.
        materialButton.setMinSize(16.0, 16.0)
        materialButton.setMaxSize(16.0, 16.0)
        materialButton.action { controller.onSaveNotes() }
    }

    private fun GridPane.fillNotesGrid() {
        maxWidth = Double.MAX_VALUE

        add(0, 0, 2, 1) {
            PrettyTextArea().apply {
                notesTextArea = this
                styleClass.add("notes-textarea")
                minHeight = 150.0
            }
        }
    }

    // notes stack pane

    private fun StackPane.fillNotesStack() {
        cardContentGrid(FXSize(min = 200.0, max = 250.0)) { _, _ ->
            fillNotesGrid()
        }
    }

}
