/*
 * Builds a card titled "About Bufferbloat" with a wrapping text body, and keeps the text color in
 * step with the theme. The card pane is created on the first read of root and cached, and header
 * clicks go to a lazily created DescriptionCardController. The description Text is assigned only
 * when the card is first built. init subscribes to theme changes once, and dispose releases the
 * controller and that subscription.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.library.desktop.core.fx.text
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat

import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.scene.text.Text
import javafx.scene.text.TextFlow

import org.kordamp.ikonli.materialdesign2.MaterialDesignC

class DescriptionCard
  :
  UIComponent<Any?, Any?>,
  Disposable {

  private val controller by lazy { DescriptionCardController(this) }
  private var _root: Pane? = null
  internal lateinit var cardPane: CardPane
  private val root: Pane
    get() {
      // The first read builds the card and stores its node in _root, so every later build call
      // returns that same node.
      return _root ?: createCardPane(
        op = { title, icon -> val box = this


          box.maxWidth = Double.MAX_VALUE
          (title.parent as Pane).applySize(height = FXSize(28, max = 28))

          title.isWrapText = false
          title.text = "About Bufferbloat"
          icon.apply {
            styleClass.addAll("material-button", "no-focus")
            minHeight = 16.0
            maxHeight = 16.0
            // JavaFX inline styles outrank stylesheet rules, so the 16 px limits hold even if the
            // added style classes set heights.
            style = """-fx-min-height: ${minHeight}; -fx-max-height: ${maxHeight};"""
            graphic =
              createMaterialIcon(MaterialDesignC.CHEVRON_LEFT, 16, Theming.colorIcon)

            // Turning the left chevron by -90 degrees makes it point down, and the 5 px shift
            // lowers it in the header.
            rotate = -90.0
            translateY = 5.0
          }

          box.children +=
            TextFlow().apply {
              // Keeps the Text node so the theme callback in init can recolor it.
              description = text {
                // Text has no minHeight property, so this sizes the enclosing TextFlow
                minHeight = Region.USE_COMPUTED_SIZE
                vgrow = Priority.ALWAYS
                font = Font.font("Ubuntu Light", FontWeight.LIGHT, 14.0)
                fill = Theming.colorText
              }
            }
        },
        onHeaderClick = { event, header, content -> this.controller.toggleCard(event, header, content) }
      )
        .also {
          cardPane = it
          _root = it.card
        }.card
    }


  override var isInitiated = false

  // Neither init nor build needs a parameter, so both report null.
  override val initParam: Any?
    get() = null
  override val buildParam: Any?
    get() = null

  internal lateinit var description: Text

  private var themeSub: Subscription? = null
  override fun init(param: Any?) {
    isInitiated = true

    // The elvis operator stops a repeated init from adding a second subscription. Dark themes get
    // white text and light themes get Theming.colorText.
    themeSub = themeSub ?: Theming.themeProperty.subscribeCompat {
      description.fill = if (!it.isDark) Theming.colorText else Color.WHITE

    }

    controller.init()
  }

  // The param is ignored, and the cached card node is returned.
  override fun build(param: Any?): Pane = root

  override fun dispose() {
    controller.dispose()
    // If init never ran, themeSub is still null and this step is skipped.
    themeSub?.unsubscribe()

  }
}
