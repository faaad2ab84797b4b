// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.res), written from its callers in this program.
package ch.dorlavo.library.desktop.core.res

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.CopyOnWriteArrayList
import javafx.beans.binding.Bindings
import javafx.beans.binding.StringBinding
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.SimpleObjectProperty

/**
 * A [Resource] backed by the properties bundle [name] in the package [bundle] (dot notation), e.g.
 * `strings.properties` and `strings_de.properties`; a key missing in the locale's file comes from the base file.
 * [defaultCountry] is the country of the locales [setLanguage] makes; [mocked] marks a resource whose locale is
 * not fixed by the program's version info.
 */
open class BaseResource(
    bundle: String = "ch.dorlavo.performanceapplet.fx.res",
    name: String = "strings",
    locale: Locale = Locale.ENGLISH,
    val defaultCountry: String = "CH",
    val mocked: Boolean = false,
) : Resource {
    private val baseName = "$bundle.$name"
    private val localeProperty = SimpleObjectProperty(this, "locale", locale)
    private val listeners = CopyOnWriteArrayList<LocaleChangeListener>()

    init {
        localeProperty.addListener { _, old, new -> listeners.forEach { it.onLocaleChange(old, new) } }
    }

    /** The raw value of [key] in [locale], or null. */
    protected open fun lookup(locale: Locale, key: String): String? = try {
        val b = ResourceBundle.getBundle(baseName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
        if (b.containsKey(key)) b.getString(key) else null
    } catch (e: MissingResourceException) {
        null
    }

    override val locale: Locale? get() = localeProperty.get()
    override fun localeProperty(): ReadOnlyObjectProperty<Locale> = localeProperty
    override fun setLocale(locale: Locale) = localeProperty.set(locale)
    override fun setLanguage(language: String) = setLocale(Locale.of(language))
    override fun addLocaleChangeListener(listener: LocaleChangeListener) { listeners += listener }
    override fun removeLocaleChangeListener(listener: LocaleChangeListener) { listeners -= listener }
    override fun dispose() = listeners.clear()

    private fun current() = localeProperty.get() ?: Locale.ROOT
    private fun format(locale: Locale, value: String, args: Array<out Any>) = String.format(locale, value, *args)

    override fun getString(key: String): String? = lookup(current(), key)
    override fun getString(key: String, vararg args: Any): String? = getString(key)?.let { format(current(), it, args) }
    override fun getSafeString(key: String): String = getSafeString(current(), key)
    override fun getSafeString(key: String, vararg args: Any): String = getSafeString(current(), key, *args)
    override fun getSafeString(locale: Locale, key: String): String = lookup(locale, key) ?: key
    override fun getSafeString(locale: Locale, key: String, vararg args: Any): String =
        lookup(locale, key)?.let { format(locale, it, args) } ?: key

    private fun value(key: String) = getString(key)?.trim()
    override fun getBoolean(key: String): Boolean? = value(key)?.toBooleanStrictOrNull()
    override fun getBoolean(key: String, defaultValue: Boolean?): Boolean? = getBoolean(key) ?: defaultValue
    override fun getInteger(key: String): Int? = value(key)?.toIntOrNull()
    override fun getInteger(key: String, defaultValue: Int?): Int? = getInteger(key) ?: defaultValue
    override fun getLong(key: String): Long? = value(key)?.toLongOrNull()
    override fun getLong(key: String, defaultValue: Long?): Long? = getLong(key) ?: defaultValue
    override fun getDouble(key: String): Double? = value(key)?.toDoubleOrNull()
    override fun getDouble(key: String, defaultValue: Double?): Double? = getDouble(key) ?: defaultValue

    override fun getBinding(key: String): StringBinding = Bindings.createStringBinding({ getSafeString(key) }, localeProperty)
}
