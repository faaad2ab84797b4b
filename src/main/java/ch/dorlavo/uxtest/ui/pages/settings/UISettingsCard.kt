/*
 * Builds and owns the settings card, which holds a three-option theme toggle group and a tray-menu
 * switch. Initialization, disposal, reinitialization and restoring defaults are handed to a lazily
 * created UISettingsCardController. build returns a Pane that is assembled once and then cached.
 * Assembling it fills the internal view fields, which code in the same module can read.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.ui.animation.Switch
import ch.dorlavo.uxtest.ui.animation.switch
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignT
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

class UISettingsCard : UIComponent<Any?, Any?>, Disposable, Reinitializable {
	/**
	 * Created on first use by init, dispose, reinit or applyDefaults, and given this card as its
	 * argument.
	 */
	private val controller: UISettingsCardController by lazy { UISettingsCardController(this) }
	/**
	 * Constructed directly on first access rather than resolved from Koin.
	 */
	internal val settings: SettingsService by lazy { SettingsService() }

	/**
	 * Null until root is first read; after that it holds the card and skips the builder.
	 */
	private var shadowRoot: Pane? = null
	internal lateinit var cardPane: CardPane
	internal lateinit var cardTitle: Label
	internal lateinit var showTrayMenu: Label
	internal lateinit var showTrayMenuSwitch: Switch
	internal lateinit var changeTheme: Label
	internal lateinit var changeThemeGroup: ToggleGroup
	internal lateinit var changeThemeSystem: ToggleButton
	internal lateinit var changeThemeLight: ToggleButton
	internal lateinit var changeThemeDark: ToggleButton

	/**
	 * Only init sets this; nothing in this class resets it to false.
	 */
	override var isInitiated: Boolean = false

	// Built once on first access and cached in shadowRoot
	private val root: Pane
		get() {
			// The lateinit view fields are assigned only inside this builder, so reading any of
			// them before root is first accessed throws UninitializedPropertyAccessException.
			return shadowRoot ?: createCardPane(
			) { title, _ ->
				val parent = title.parent as Pane
				// The title's parent is cast to Pane and fixed at a height of 28 with a maximum of
				// 28.
				parent.applySize(height = FXSize(28, max = 28))
				cardTitle = title
				// Column 0 holds the labels at a width of 200, and widthCol0 is passed to wrapping
				// so that label text wraps within that width.
				cardContentGrid(widthCol0 = FXSize(200.0, max = 200.0)) { widthCol0, _ ->
					var row = 0
					changeTheme = Label("Change Theme").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
					var content = HBox().apply {
						changeThemeGroup = togglegroup {
							changeThemeSystem = togglebutton("System") {
								styleClass.add("left")
								// Each toggle stores its Theming.Theme in userData, so the
								// selected toggle's userData names the theme directly.
								userData = Theming.Theme.SYSTEM
								graphic = createMaterialIcon(
									MaterialDesignT.THEME_LIGHT_DARK,
									size = 16,
									iconColor = Theming.getColorIcon()
								)
							}
							changeThemeLight = togglebutton("Light") {
								userData = Theming.Theme.LIGHT
								graphic = createMaterialIcon(
									MaterialDesignW.WHITE_BALANCE_SUNNY,
									size = 16,
									iconColor = Theming.getColorPerformanceLight()
								)
							}
							changeThemeDark = togglebutton("Dark") {
								styleClass.add("right")
								userData = Theming.Theme.DARK
								graphic = createMaterialIcon(
									MaterialDesignW.WEATHER_NIGHT,
									size = 16,
									iconColor = Theming.getColorItrTransparent()
								)
							}
						}
					}
					// Rows are numbered 0 for the theme row, 1 for the separator spanning both
					// columns, and 2 for the tray row. row++ yields the old value before
					// incrementing it.
					addRow(row++, changeTheme, content)
					add(0, row++, 2) { cardContentSeparator }

					showTrayMenu = Label("Show Tray Menu").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
					content = HBox().apply {
						showTrayMenuSwitch = switch()
					}
					addRow(row, showTrayMenu, content)
				}
			}.let {
				// cardPane keeps the whole card pane, while only its card node is cached and
				// returned.
				cardPane = it
				shadowRoot = it.card
				it.card
			}
		}

	/**
	 * The component is marked initiated before the controller runs.
	 */
	override fun init(param: Any?) {
		isInitiated = true
		controller.init()
	}

	/**
	 * Neither init nor build reads its parameter, so both parameter getters return null.
	 */
	override val initParam: Any? get() {
		return null
	}

	/**
	 * Repeated calls return the same cached Pane.
	 */
	override fun build(param: Any?): Pane {
		return root
	}

	override val buildParam: Any? get() {
		return null
	}

	/**
	 * If the controller was never used, this access creates it only to dispose it.
	 */
	override fun dispose() {
		controller.dispose()
	}

	override fun reinit() {
		controller.reinit()
	}

	fun applyDefaults() {
		controller.applyDefaults()
	}

}
