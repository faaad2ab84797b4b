/*
 * Holds app-wide state as JavaFX properties that this object owns, passing itself as the bean
 * along with a name. Most values come in three parts: a private holder property, a plain Kotlin
 * var that reads and writes the holder's value, and a getter that returns the holder itself so UI
 * code can bind to it or listen on it. Writing through the var fires any listeners registered on
 * the returned property, because both use the same instance. A few fields (netInfoDetectedAt, the
 * two min/max pairs and appLifetimeDurationHandle) are plain vars, so changes to them notify
 * nobody.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.model.AppDataCore
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import java.time.LocalDateTime
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.stage.Stage

class AppData : AppDataCore<UIType>() {
    /**
     * The menu starts hidden; reads and writes go through isMenuVisible below.
     */
    private val menuVisible: BooleanProperty = SimpleBooleanProperty(this, "menuVisible", false)
    var isMenuVisible: Boolean
        get() = this.menuVisible.value
        set(value) = menuVisible.set(value)

    /**
     * Returns the holder instance itself, so a listener added here also sees writes made through
     * isMenuVisible.
     */
    val menuVisibleProperty
        get() = menuVisible


    /**
     * Null until a NetworkInformationTask is stored, so readers of networkInformation must handle
     * null.
     */
    private val networkInformationHolder: ObjectProperty<NetworkInformationTask?> =
        SimpleObjectProperty(this, "networkInformation", null)

    var networkInformation: NetworkInformationTask?
        get() = networkInformationHolder.value
        set(value) = networkInformationHolder.set(value)

    val networkInformationProperty
        get() = networkInformationHolder

    /**
     * A plain var with no property: nothing in this class updates it when networkInformation
     * changes, so callers keep the two in step themselves.
     */
    var netInfoDetectedAt: LocalDateTime? = null

    /**
     * Starts from a fresh FilterParameters(), so the non-null getter below has a value before any
     * filter is assigned.
     */
    private val filterPerformanceHolder: ObjectProperty<FilterParameters> =
        SimpleObjectProperty(this, "filterPerformanceHolder", FilterParameters())

    var filterPerformance: FilterParameters
        get() = filterPerformanceHolder.value
        set(filter) = filterPerformanceHolder.set(filter)

    val filterPerformanceProperty
        get() = filterPerformanceHolder

    /**
     * Gets its own FilterParameters instance, so at start the buffer-bloat filter does not share
     * an object with the performance filter.
     */
    private val filterBufferBloatHolder: ObjectProperty<FilterParameters> =
        SimpleObjectProperty(this, "filterBufferBloatHolder", FilterParameters())

    var filterBufferBloat: FilterParameters
        get() = filterBufferBloatHolder.value
        set(filter) = filterBufferBloatHolder.set(filter)

    val filterBufferBloatProperty
        get() = filterBufferBloatHolder

    /**
     * False at start; listeners on isClosingAppProperty hear the change when it is set.
     */
    private val isClosingAppHolder: BooleanProperty = SimpleBooleanProperty(this, "isClosingApp", false)

    var isClosingApp: Boolean
        get() = isClosingAppHolder.value
        set(closing) = isClosingAppHolder.set(closing)

    val isClosingAppProperty
        get() = isClosingAppHolder

    /**
     * Null until a Stage is assigned.
     */
    private val primaryStageHolder: ObjectProperty<Stage?> = SimpleObjectProperty(this, "primaryStage", null)

    var primaryStage: Stage?
        get() = primaryStageHolder.value
        set(primaryStage) = primaryStageHolder.set(primaryStage)

    val primaryStageProperty
        get() = primaryStageHolder

    /**
     * Null until VPN detection results are stored.
     */
    private val vpnHolder: ObjectProperty<VPNDetection.Results?> = SimpleObjectProperty(this, "vpn", null)

    var vpn: VPNDetection.Results?
        get() = vpnHolder.value
        set(vpn) = vpnHolder.set(vpn)

    val vpnProperty
        get() = vpnHolder

    /**
     * If the Powershell was successfully initialized but all future commands fail with a "permission denied" error (and related).
     */
    private val powerShellRestrictedHolder: BooleanProperty =
        SimpleBooleanProperty(this, "powerShellRestricted", false)

    var powerShellRestricted: Boolean
        get() = powerShellRestrictedHolder.value
        set(restricted) = powerShellRestrictedHolder.set(restricted)

    val powerShellRestrictedProperty
        get() = powerShellRestrictedHolder

    /**
     * Null until stats are first stored; a non-null value holds the failed count first and the
     * total second.
     */
    private val persistentCmdProcessStatsHolder: ObjectProperty<Pair<Long, Long>?> =
        SimpleObjectProperty(this, "persistentCmdProcessStats", null)

    /**
     * PersistentCmdProcess - Failed/Total Command Invocations
     */
    var persistentCmdProcessStats: Pair<Long, Long>?
        get() = persistentCmdProcessStatsHolder.value?.let { it.first to it.second }
        set(stats) = persistentCmdProcessStatsHolder.set(stats)

    /**
     * Returns the stored Pair as it is, while the var getter builds a new Pair with the same two
     * numbers.
     */
    val persistentCmdProcessStatsProperty
        get() = persistentCmdProcessStatsHolder

    private val isPowershellMissingHolder: BooleanProperty =
        SimpleBooleanProperty(this, "isPowershellMissing", false)

    /**
     * If the Persistent PowerShell was not initialized.
     */
    var isPowershellMissing: Boolean
        get() = isPowershellMissingHolder.value
        set(value) = isPowershellMissingHolder.set(value)

    val isPowershellMissingProperty
        get() = isPowershellMissingHolder

    /**
     * Starts false; nothing in this class derives it from persistentCmdProcessStats, so it changes
     * only when code outside sets it.
     */
    private val persistentCmdProcessHasHighFailureRateHolder: BooleanProperty =
        SimpleBooleanProperty(this, "persistentCmdProcessHasHighFailureRate", false)

    /**
     * If the Persistent PowerShell has a high failure rate.
     */
    var persistentCmdProcessHasHighFailureRate: Boolean
        get() = persistentCmdProcessHasHighFailureRateHolder.value
        set(value) = persistentCmdProcessHasHighFailureRateHolder.set(value)

    val persistentCmdProcessHasHighFailureRateProperty
        get() = persistentCmdProcessHasHighFailureRateHolder

    /**
     * Starts empty; the list object never changes, only its contents.
     */
    private val detectedAVSoftwareListHolder: ObservableList<String> = FXCollections.observableArrayList<String>()

    /**
     * The getter returns a copy made by toList, so later changes do not show up in a list already
     * read. The setter replaces all contents through setAll, which reports the replacement to
     * listeners as one change.
     */
    var detectedAVSoftwareList: List<String>
        get() = detectedAVSoftwareListHolder.toList()
        set(list) { detectedAVSoftwareListHolder.setAll(list) }

    /**
     * Exposes the live list, so changes made through it show up in later reads of
     * detectedAVSoftwareList.
     */
    val detectedAVSoftwareObservableList
        get() = detectedAVSoftwareListHolder


    /**
     * Null until set; a plain var, so setting it notifies no listener.
     */
    var minAndMaxMeasurementPerformance: Pair<LocalDateTime, LocalDateTime>? = null

    var minAndMaxMeasurementBufferBloat: Pair<LocalDateTime, LocalDateTime>? = null

    /**
     * A currently running handle for the app-lifetime analytics-event, used to snapshot the time at which the user terminates the app.
     */
    var appLifetimeDurationHandle: AnalyticsService.Handle? = null
}
