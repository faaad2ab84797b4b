// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.res), written from its callers in this program.
package ch.dorlavo.library.desktop.core.res

import ch.dorlavo.library.desktop.core.util.Disposable
import java.util.Locale
import javafx.beans.binding.StringBinding
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.value.WritableValue

/** Called with the old and the new locale when a [Resource] switches its locale. */
fun interface LocaleChangeListener {
    fun onLocaleChange(oldLocale: Locale?, newLocale: Locale?)
}

/**
 * Translated strings and settings values by key, in the current locale. Formatted lookups use
 * [String.format] with the current locale.
 */
interface Resource : Disposable {
    val locale: Locale?
    fun localeProperty(): ReadOnlyObjectProperty<Locale>
    infix fun setLocale(locale: Locale)
    /** Switches to the locale of [language] (an ISO 639 code such as `de`). */
    infix fun setLanguage(language: String)
    fun addLocaleChangeListener(listener: LocaleChangeListener)
    fun removeLocaleChangeListener(listener: LocaleChangeListener)

    /** The value, or null when the key is missing. */
    fun getString(key: String): String?
    fun getString(key: String, vararg args: Any): String?
    /** The value, or the key itself when it is missing. */
    fun getSafeString(key: String): String
    fun getSafeString(key: String, vararg args: Any): String
    fun getSafeString(locale: Locale, key: String): String
    fun getSafeString(locale: Locale, key: String, vararg args: Any): String
    fun getBoolean(key: String): Boolean?
    fun getBoolean(key: String, defaultValue: Boolean?): Boolean?
    fun getInteger(key: String): Int?
    fun getInteger(key: String, defaultValue: Int?): Int?
    fun getLong(key: String): Long?
    fun getLong(key: String, defaultValue: Long?): Long?
    fun getDouble(key: String): Double?
    fun getDouble(key: String, defaultValue: Double?): Double?
    /** The value of [key], updated when the locale changes. */
    fun getBinding(key: String): StringBinding
}

/** Looks the receiver up as a key and formats it with [args]. */
fun String.translate(resource: Resource, vararg args: Any): String =
    if (args.isEmpty()) resource.getSafeString(this) else resource.getSafeString(this, *args)

fun String.translateWith(resource: Resource): String = resource.getSafeString(this)

@JvmName("translateKeyWith")
fun translateWith(key: String, resource: Resource): String = resource.getSafeString(key)

/** Sets the receiver as the value of [target]. */
infix fun String.applyTo(target: WritableValue<String>) {
    target.value = this
}

fun String.formatWith(args: Array<out Any?>): String = String.format(this, *args)

fun String.formatWith(arg: Any?): String = String.format(this, arg)
