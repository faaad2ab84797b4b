// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.utils), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.utils

import javafx.stage.Screen

/** A window's geometry: size, position, maximised, and the screen it is on (once found). */
class WindowSetup(
    var width: Double,
    var height: Double,
    var posX: Double,
    var posY: Double,
    var isMaximized: Boolean,
) {
    lateinit var screen: Screen

    override fun toString() = "WindowSetup(width=$width, height=$height, posX=$posX, posY=$posY, maximized=$isMaximized)"

    class Builder {
        private var width = 800.0
        private var height = 600.0
        private var posX = Double.NEGATIVE_INFINITY
        private var posY = Double.NEGATIVE_INFINITY
        private var maximized = false

        fun width(width: Double) = apply { this.width = width }
        fun height(height: Double) = apply { this.height = height }
        fun posX(posX: Double) = apply { this.posX = posX }
        fun posY(posY: Double) = apply { this.posY = posY }
        fun maximized(maximized: Boolean) = apply { this.maximized = maximized }
        fun build() = WindowSetup(width, height, posX, posY, maximized)
    }
}
