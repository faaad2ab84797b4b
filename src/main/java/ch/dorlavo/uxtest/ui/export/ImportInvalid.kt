/*
 * Builds the wizard page shown when an imported file fails validation: a title, an error icon and
 * one label per kind of problem. The tree is built on first read of root and cached, and only then
 * is the controller's init called to fill the labels with translated text. The ImportModel given
 * to setInput is held by the controller and returned from getOutput.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.wizard.DefaultWizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.ui.wizard.buildPageTitle
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

internal class ImportInvalid : WizardPage {
	private val controller by lazy { ImportInvalidController(this) }
	/**
	 * Holds the built tree so later reads of root return the same nodes instead of building a new
	 * BorderPane.
	 */
	private var shadowRoot: Pane? = null

	/**
	 * Assigned while root is built; reading them earlier throws, so the controller touches them
	 * only after root exists.
	 */
	internal lateinit var title: Label
	internal lateinit var subtitle: Label
	internal lateinit var generalIssue: Label
	internal lateinit var missingMetadata: Label
	internal lateinit var invalidMetadata: Label
	internal lateinit var missingDatabase: Label
	internal lateinit var invalidDatabase: Label

	override val previous: WizardPages get() = ImportWizardPages.FILE
	override val next: WizardPages get() = DefaultWizardPages.NONE
	override val ready: BooleanProperty get() = controller.ready
	override val triggerNext: BooleanProperty get() = controller.trigger
	/**
	 * A new property on each read, always true, so returning to the file page is always allowed.
	 */
	override val allowToGoBack: BooleanProperty get() = SimpleBooleanProperty(true)

	override val root: Pane get() = shadowRoot ?: BorderPane().apply {
		val (container, titleLabel, subtitleLabel) = buildPageTitle()
		top = container
		title = titleLabel
		subtitle = subtitleLabel
		center = VBox(10.0).apply {
			styleClass.add("pageContent")
			setPaddingAll(10.0)
			alignment = Pos.CENTER_LEFT
			// Growing spacers above and below keep the icon and messages vertically centered.
			region { setVgrow(this, Priority.ALWAYS) }
			children.add(createMaterialIcon(MaterialDesignC.CLOSE_CIRCLE, 32, Theming.colorSecurity).apply {
				alignment = Pos.CENTER
			})
			vbox(spacing = 10.0) {
				// each label only takes space while it has text
				generalIssue = label {
					managedProperty().bind(visibleProperty())
					// The controller writes an empty string for problems that are not reported,
					// which hides those labels.
					visibleWhen(this, textProperty().isNotNull().and(textProperty().isNotEmpty()))
				}
				missingMetadata = label {
					managedProperty().bind(visibleProperty())
					visibleWhen(this, textProperty().isNotNull().and(textProperty().isNotEmpty()))
				}
				invalidMetadata = label {
					managedProperty().bind(visibleProperty())
					visibleWhen(this, textProperty().isNotNull().and(textProperty().isNotEmpty()))
				}
				missingDatabase = label {
					managedProperty().bind(visibleProperty())
					visibleWhen(this, textProperty().isNotNull().and(textProperty().isNotEmpty()))
				}
				invalidDatabase = label {
					managedProperty().bind(visibleProperty())
					visibleWhen(this, textProperty().isNotNull().and(textProperty().isNotEmpty()))
				}
			}
			region { setVgrow(this, Priority.ALWAYS) }
		}
	}.also {
		shadowRoot = it
		// Runs after shadowRoot is set and every label is assigned, since init writes to the
		// labels at once.
		controller.init()
	}

	override fun updateText() {
		// Reading root forces the tree to be built, so the labels exist before updateLanguage
		// writes them.
		root
		controller.updateLanguage()
	}

	override fun setInput(input: Any?) {
		// Any input that is not an ImportModel, including null, becomes a fresh ImportModel. The
		// labels show the new model only after the next updateText or locale change.
		val model = input as? ImportModel ?: ImportModel()
		controller.model = model
	}

	override fun getOutput(): ImportModel = controller.model

	override fun dispose() = controller.dispose()
}
