// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import javafx.application.ColorScheme
import javafx.application.Platform
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.paint.Color
import javafx.scene.text.Font

/**
 * The current theme (light, dark or following the system) and the palette the UI draws with.
 * Members called both as properties and as getters are declared in both forms.
 */
object Theming {
    enum class Theme {
        SYSTEM, LIGHT, DARK;

        /** SYSTEM asks the installed probe, else the platform's colour scheme. */
        @get:JvmName("isDarkValue")
        val isDark: Boolean
            get() = when (this) {
                DARK -> true
                LIGHT -> false
                SYSTEM -> systemThemeDark()
            }

        fun isDark(): Boolean = isDark

        companion object {
            private var systemDarkProbe: (() -> Boolean)? = null

            @JvmStatic
            fun setIsSystemThemeDark(probe: () -> Boolean) {
                systemDarkProbe = probe
            }

            private fun systemThemeDark(): Boolean = systemDarkProbe?.invoke()
                ?: runCatching { Platform.getPreferences().colorScheme == ColorScheme.DARK }.getOrDefault(false)
        }
    }

    private val themeHolder = SimpleObjectProperty(this, "theme", Theme.SYSTEM)
    val themeProperty: ReadOnlyObjectProperty<Theme> get() = themeHolder

    @get:JvmName("themeValue")
    @set:JvmName("themeValue")
    var theme: Theme
        get() = themeHolder.get()
        set(value) = themeHolder.set(value)

    fun getTheme(): Theme = theme
    fun setTheme(theme: Theme) { this.theme = theme }

    @get:JvmName("isDarkThemeValue")
    val isDarkTheme: Boolean get() = theme.isDark
    fun isDarkTheme(): Boolean = isDarkTheme

    val colorText: Color = Color.web("#3c4650")
    @get:JvmName("colorIconValue") val colorIcon: Color = Color.web("#e6e9ed")
    @get:JvmName("colorSpeedValue") val colorSpeed: Color = Color.web("#2e9d5b")
    val colorSpeedDark: Color = Color.web("#1f6e3f")
    val colorSpeedLight: Color = Color.web("#7fcf9f")
    val colorItr: Color = Color.web("#2f7fc1")
    @get:JvmName("colorItrDarkValue") val colorItrDark: Color = Color.web("#1d5687")
    val colorItrLight: Color = Color.web("#8fc0e8")
    @get:JvmName("colorItrTransparentValue") val colorItrTransparent: Color = colorItr.deriveColor(0.0, 1.0, 1.0, 0.35)
    val colorPerformance: Color = Color.web("#e8891c")
    val colorPerformanceDark: Color = Color.web("#b0620b")
    @get:JvmName("colorPerformanceLightValue") val colorPerformanceLight: Color = Color.web("#f5c27f")
    val colorSoftware: Color = Color.web("#7b52ab")
    val colorSoftwareDark: Color = Color.web("#55377a")
    val colorSoftwareLight: Color = Color.web("#b9a0d8")
    @get:JvmName("colorSecurityValue") val colorSecurity: Color = Color.web("#d0383e")
    val colorSecurityDark: Color = Color.web("#98252a")
    @get:JvmName("colorHeaderBarValue") val colorHeaderBar: Color = Color.web("#1e2a38")
    val colorHeaderBarLight: Color = Color.web("#34485f")
    val materialHeader: Color = Color.web("#263238")
    @get:JvmName("materialHeader700Value") val materialHeader700: Color = Color.web("#455a64")

    fun getColorIcon(): Color = colorIcon
    fun getColorSpeed(): Color = colorSpeed
    fun getColorItrDark(): Color = colorItrDark
    fun getColorItrTransparent(): Color = colorItrTransparent
    fun getColorPerformanceLight(): Color = colorPerformanceLight
    fun getColorSecurity(): Color = colorSecurity
    fun getColorHeaderBar(): Color = colorHeaderBar
    fun getMaterialHeader700(): Color = materialHeader700
    fun getColorBoxBackgroundTransparent(): Color = materialHeader.deriveColor(0.0, 1.0, 1.0, 0.6)
    fun getColorWhiteBoxBackgroundTransparent(): Color = Color.WHITE.deriveColor(0.0, 1.0, 1.0, 0.6)

    /** Inline CSS for a card header in [primaryColor] and its title in [textColor]. */
    class ExtendedCardCSSStyle(val header: String, val headerTitle: String)

    fun getExtendedCardCSSStyle(primaryColor: Color, textColor: Color) = ExtendedCardCSSStyle(
        header = "-fx-background-color: ${primaryColor.toCSSColor()}; -fx-text-fill: ${textColor.toCSSColor()};",
        headerTitle = "-fx-text-fill: ${textColor.toCSSColor()}; -fx-font-weight: bold;",
    )

    private val additionalFonts = listOf("/res/fonts/Roboto-Regular.ttf", "/res/fonts/Roboto-Bold.ttf", "/res/fonts/Roboto-Light.ttf")
    private val additionalEmojiFonts = listOf("/res/fonts/NotoEmoji-Regular.ttf")

    /** Loads the bundled fonts; those not on the class path are skipped. */
    fun loadAdditionalFonts() = loadFonts(additionalFonts)
    fun loadAdditionalEmojiFonts() = loadFonts(additionalEmojiFonts)

    private fun loadFonts(paths: List<String>): List<Font> = paths.mapNotNull { path ->
        Theming::class.java.getResourceAsStream(path)?.use { Font.loadFont(it, 12.0) }
    }
}
