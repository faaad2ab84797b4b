/*
 * Builds the window's header bar: a 40-pixel-high HBox with a menu button, logo, title and version
 * on the leading side, a growing drag region in the middle, and user, update, theme, language and
 * page-menu controls on the trailing side. The root getter builds the bar once and caches it. For
 * stages that are not EXTENDED the three parts go straight into the box. For EXTENDED stages they
 * are wrapped in a JavaFX HeaderBar padded by the system insets. Clicks are forwarded to a lazily
 * created HeaderBarController, and the lateinit node fields are assigned only when build first
 * reads root.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hyperlink
import ch.dorlavo.library.desktop.core.fx.imageview
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.separator
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setMargin
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingRight
import ch.dorlavo.library.desktop.core.ui.MenuConsumer
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createMaterialButton
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.lightDropShadow
import ch.dorlavo.library.desktop.core.ui.mainDropShadow
import ch.dorlavo.library.desktop.core.ui.onClickOrTouch
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.getOS
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac
import ch.dorlavo.uxtest.services.SystemService
import ch.dorlavo.uxtest.ui.update.AnimatedUpdateButton

import java.util.Locale

import javafx.beans.binding.Bindings
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.HeaderDragType
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.StringConverter

import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.kordamp.ikonli.materialdesign2.MaterialDesignM

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HeaderBar(val stage: Stage) : UIComponent<Any, Any>, Disposable, MenuConsumer {

  /**
   * Created on first use, which is init or the first click callback, and given this component so
   * it can reach the internal node fields.
   */
  private val controller by lazy { HeaderBarController(this) }
  /**
   * Caches the built root so later calls to build return the same Pane instead of building a
   * second bar.
   */
  private var shadowRoot: Pane? = null
  internal lateinit var headerBarContainer: HBox
  internal lateinit var menuStack: StackPane
  internal lateinit var menu: Button
  internal lateinit var title: Label
  internal lateinit var version: Label
  internal lateinit var draggableArea: Node
  internal lateinit var filler: HBox
  internal lateinit var userId: Hyperlink
  internal lateinit var update: AnimatedUpdateButton
  internal lateinit var theme: Button
  internal lateinit var languageBox: ComboBox<Locale>
  internal lateinit var pageMenu: Button

  /**
   * Set by the root getter and cleared in dispose; a null value tells the getter to subscribe
   * again.
   */
  private var themeSub: Subscription? = null

  private val root: Pane
    get() {
      val existing = shadowRoot
      if (existing != null) {
        // After dispose has cleared the subscription, a later build on the cached root
        // re-subscribes, so drop-shadow switching resumes without rebuilding.
        if (themeSub == null) {
          themeSub = Theming.themeProperty.subscribeCompat { sTheme ->
            if (sTheme.isDark) existing.lightDropShadow() else existing.mainDropShadow()
          }
        }
        return existing
      }

      val box = HBox().apply {
        id = "header-bar"
        alignment = Pos.CENTER_LEFT
        minHeight = 40.0
        maxHeight = 40.0
        setPaddingAll(5.0)

        // Dark themes get the light drop shadow and every other theme gets the main one.
        themeSub = Theming.themeProperty.subscribeCompat { sTheme ->
          if (sTheme.isDark) lightDropShadow() else mainDropShadow()
        }
      }

      // Plain stages get no separators and the narrow 20-pixel menu slot, and draggableArea is set
      // but never registered with a HeaderBar.
      if (StageStyle.EXTENDED != stage.style) {
        box.leading(false, false)
        box.center { draggableArea = it }
        box.trailing(false)
        return box.also {
          headerBarContainer = it
          shadowRoot = it
        }
      }

      // Extended stages get a custom title bar
      val isMacOs = GetSystemInfo.collect(false) is SystemInfoMac
      // An anonymous KoinComponent is used only to inject SystemService here; a null RTL answer is
      // treated as left-to-right.
      val isRTL = object : KoinComponent {
        val value: SystemService by inject()
      }.value.isRTL() ?: false

      val c = box.children
      val barIni = javafx.scene.layout.HeaderBar().apply {
        setHgrow(Priority.ALWAYS)
      }

      val leading = HBox().apply {
        alignment = Pos.CENTER_LEFT
        // Worked cases: on Windows LTR there is a wide icon, no leading separator and a trailing
        // separator; on Windows RTL there is a leading separator and no trailing one; on macOS
        // there is a narrow icon and neither separator.
        leading(
          addLeadingSeparator = !isMacOs && isRTL,
          wideMenuIcon = !isMacOs
        )
      }
      barIni.leadingProperty().value = leading

      // header bar centered area
      val center = HBox().apply {
        alignment = Pos.CENTER_LEFT
        center {
          draggableArea = it
        }
      }
      barIni.centerProperty().value = center

      val trailing = HBox().apply {
        alignment = Pos.CENTER_LEFT
        trailing(
          addTrailingSeparator = !isMacOs && !isRTL
        )
      }
      barIni.trailingProperty().value = trailing
      // Padding by the system inset widths keeps the bar's content clear of the window buttons on
      // either side.
      box.setPaddingLeft(barIni.getLeftSystemInset().width)
      box.setPaddingRight(barIni.getRightSystemInset().width)

      c.add(barIni)

      javafx.scene.layout.HeaderBar.setPrefButtonHeight(stage, 40.0)
      // Must run after the center call above, because draggableArea is only assigned inside it;
      // the whole growing region then drags the window.
      javafx.scene.layout.HeaderBar.setDragType(draggableArea, HeaderDragType.DRAGGABLE_SUBTREE)

      headerBarContainer = box
      return box.also { shadowRoot = it }
    }

  /**
   * Leading header bar part
   * */
  private fun HBox.leading(
    addLeadingSeparator: Boolean,
    wideMenuIcon: Boolean,
  ) {
    if (addLeadingSeparator) {
      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }
    }

    val c = children
    StackPane().apply {
      alignment = Pos.CENTER
      // A narrow slot of 20 is used on macOS and for plain stages, and 50 otherwise.
      minWidth = if (!wideMenuIcon) 20.0 else 50.0

      menuStack = this
      children.addAll(
        createMaterialButton(
          MaterialDesignM.MENU,
        ) {
          menu = this

          styleClass += "header"

          onClickOrTouch {
            controller.onMenu()
          }
        }
      )

      c.add(this)
    }

    region { minWidth = 5.0 }
    label {
      contentDisplay = ContentDisplay.GRAPHIC_ONLY
      styleClass += "material-button"
      styleClass += "no-focus"
      graphic = imageview {
        isPreserveRatio = true
        // The logo is read from the classpath relative to Root's class, so the PNG must be
        // packaged at that absolute path.
        image = Image(
          Root::class.java.getResourceAsStream("/res/dorlavo_white_on_transparent_with_bits_30px.png")
        )
      }
      // Mouse clicks and touch releases both trigger the same controller call.
      setOnMouseClicked {
        controller.onIcon()
      }

      setOnTouchReleased {
        controller.onIcon()
      }
    }

    vbox {
      styleClass += "header-app-info"
      setMargin(Insets(0.0, 0.0, 0.0, 10.0))

      title = label("dorlavo UX Design") {
        id = "label-title"
        styleClass += "label-bold"
        style = "-fx-font-size: 1.1em"
        alignment = Pos.CENTER
        textAlignment = TextAlignment.CENTER
        maxWidth = Double.MAX_VALUE
        setMargin(Insets(3.0, 0.0, 0.0, 0.0))
      }

      version = label {
        style = "-fx-font-size: 0.9em"
      }
    }
  }

  /**
   * Header bar centered area
   * */
  private fun HBox.center(onDraggableArea: (Node) -> Unit = {}): HBox = apply {
    // This region grows to take all leftover width, pushing the trailing part to the right edge,
    // and it is handed to the callback to serve as the drag area.
    region {
      setHgrow(Priority.ALWAYS)
      onDraggableArea(this)
    }
  }

  /**
   * Trailing header bar part
   * */
  private fun HBox.trailing(addTrailingSeparator: Boolean) {
    hbox(8.0) {
      // Items the controller places into filler show up here; the group and its separator appear
      // only while filler has children.
      filler = hbox(8.0)

      // Binding managed to visible makes a hidden group take no layout space; the same pattern is
      // used for the update, theme and page-menu groups.
      managedProperty().bind(visibleProperty())
      visibleWhen(Bindings.isNotEmpty(filler.children))

      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }

      region {
        prefWidth = 4.0
      }
    }

    hyperlink {
      userId = this
      style = "-fx-font-size: 1.0em;"

      action {
        controller.onUserId()
      }
    }

    region {
      prefWidth = 8.0
    }

    hbox {
      managedProperty().bind(visibleProperty())

      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }

      region {
        prefWidth = 4.0
      }

      // The controller's onUpdate is passed as a function reference, so the button calls back
      // without holding the controller itself.
      children.add(
        AnimatedUpdateButton(controller::onUpdate).apply {
          update = this

          styleClass += "header"
        }
      )

      region {
        prefWidth = 4.0
      }

      // Must follow the assignment of update above, since the group's visibility mirrors the
      // update button's own visibility.
      visibleWhen(update.visibleProperty())
    }

    separator(Orientation.VERTICAL) {
      styleClass.addAll("thin", "white")
    }

    hbox(0.0) {
      theme = button {
        styleClass += "header"

        action {
          controller.onThemeToggled()
        }
      }

      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }

      // The theme group only binds managed to visible here, so hiding theme's group elsewhere
      // collapses its space.
      managedProperty().bind(visibleProperty())
    }

    val c = children
    HBox(5.0).apply {
      styleClass += "language-box"
      alignment = Pos.CENTER

      languageBox = ComboBox<Locale>().apply {
        // toString shows only the uppercase language, so "de-CH" displays as "DE"; fromString
        // parses a language tag, so a round trip keeps only the language and null stays null.
        converter = object : StringConverter<Locale>() {
          override fun toString(locale: Locale?): String? {
            return locale?.language?.uppercase()
          }

          override fun fromString(string: String?): Locale? {
            return string?.let { Locale.forLanguageTag(it) }
          }
        }
      }
      // A 2-pixel spacer is added after the combo box inside the language group.
      Region().apply {
        minWidth = 2.0
      }.also {
        children.addAll(
          languageBox,
          it
        )
      }

      c.add(this)
    }

    hbox {
      managedProperty().bind(visibleProperty())

      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }

      children.add(
        createMaterialButton(MaterialDesignD.DOTS_VERTICAL) {
          pageMenu = this
          styleClass += "header"
          action {
            controller.onPageMenu()
          }
        }
      )
    }

    // On macOS and in RTL layouts the bar ends without a final separator.
    if (addTrailingSeparator) {
      separator(Orientation.VERTICAL) {
        styleClass.addAll("thin", "white")
      }
    }
  }

  /**
   * Builds a square 32x32 header button showing the given icon centered,
   * with an indeterminate progress indicator behind it (left out on Linux).
   */
  fun buildRunningServiceButton(
    centerIcon: Ikon,
    centerIconSize: Int = 16,
    centerIconColor: Color = Color.WHITE,
  ): Button {
    // Setting min and max to the same value pins the button at exactly 32 by 32 regardless of its
    // content.
    val button = Button().apply {
      styleClass += "header"
      minHeight = 32.0
      maxHeight = 32.0
      minWidth = 32.0
      maxWidth = 32.0
      contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }

    val graphic = StackPane().apply {
      minHeight = 32.0
      maxHeight = 32.0
      minWidth = 32.0
      maxWidth = 32.0
    }
    // On Linux the button shows only the icon, with no spinner behind it.
    if (getOS() != OS.LINUX) {
      val spinner = ProgressIndicator().apply {
        // A progress of -1 makes the indicator indeterminate, so it spins continuously.
        progress = -1.0
        minHeight = 25.0
        maxHeight = 25.0
        minWidth = 25.0
        maxWidth = 25.0
      }
      graphic.children.add(spinner)
    }
    val icon = createMaterialIcon(centerIcon,
      size = centerIconSize,
      iconColor = centerIconColor,
    )
    // Shift the glyph up by one pixel.
    icon.translateY = -1.0
    graphic.children.add(icon)

    button.graphic = graphic
    return button
  }

  override var isInitiated = false

  /**
   * The flag is set before the controller is initialised, so isInitiated already reads true if the
   * controller's init fails.
   */
  override fun init(param: Any?) {
    isInitiated = true
    controller.init()
  }

  override val initParam: Any?
    get() = null

  /**
   * The parameter is ignored; the first call builds the bar and later calls return the cached
   * root.
   */
  override fun build(param: Any?): Pane {
    return root
  }

  override val buildParam: Any?
    get() = null

  /**
   * The menu items are passed straight to the controller, which decides how the menu button shows
   * them.
   */
  override fun setMenu(menuItems: List<MenuItem>?) {
    controller.setMenu(menuItems)
  }

  /**
   * Only the theme subscription and the controller are released; the built nodes stay cached in
   * shadowRoot.
   */
  override fun dispose() {
    themeSub?.unsubscribe()
    themeSub = null

    controller.dispose()
  }
}
