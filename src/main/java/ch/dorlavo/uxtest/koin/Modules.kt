/*
 * Declares the application's Koin dependency-injection modules and gathers them, with modules
 * owned by measurement and service classes, into appModules for startup. The private modules
 * register models, resources, DAOs, services and UI helpers, mostly as singletons created on first
 * lookup. Several UI definitions resolve AppData through get(), so they rely on the model module
 * being loaded into the same Koin context. The UI module also supplies an InjectionFacade through
 * which code outside Koin can request objects, HostServices included.
 */
package ch.dorlavo.uxtest.koin

import ch.dorlavo.library.desktop.core.event.EventDispatcher
import ch.dorlavo.library.desktop.core.model.AppDataCore
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.keys.KeyEventDispatcher
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.uxtest.App
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.measurement.PhaseContent
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.createResource
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.AppInitService
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.BufferBloatResultsService
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.DnsTargetService
import ch.dorlavo.uxtest.services.ExportResultsService
import ch.dorlavo.uxtest.services.FeedbackService
import ch.dorlavo.uxtest.services.ImportExportService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.LEOSatelliteDetectionService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.PerformanceResultsService
import ch.dorlavo.uxtest.services.PersistentCommandProcessInit
import ch.dorlavo.uxtest.services.Reachability
import ch.dorlavo.uxtest.services.ResourceInitializer
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.ServerSelectionService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.services.SpeedtestLoggerService
import ch.dorlavo.uxtest.services.SystemService
import ch.dorlavo.uxtest.services.TracerouteService
import ch.dorlavo.uxtest.services.UpdateService
import ch.dorlavo.uxtest.services.VPNDetectionService
import ch.dorlavo.uxtest.services.WindowSetupService
import ch.dorlavo.uxtest.services.WlanInformationService
import ch.dorlavo.uxtest.ui.NotificationHelper
import ch.dorlavo.uxtest.ui.StickyMessageHelper
import ch.dorlavo.uxtest.ui.pages.measurement.MeasurementDialogs
import ch.dorlavo.uxtest.ui.pages.settings.SettingsDialogs

import javafx.application.HostServices

import kotlin.reflect.KClass

import org.koin.core.component.KoinScopeComponent
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Model objects are singletons, so every service shares one AppData, AppSettings and AppReady;
 * BufferBloatSettings keeps its own getInstance accessor and Koin only hands that instance out.
 */
private val appModelModule = module {
    single { AppReady() }
    single { AppData() }
    single { AppSettings() }
    single { BufferBloatSettings.getInstance() }
}

private val resourceModule = module {
    // Bound to the Resource type, so lookups by that type receive whatever createResource builds.
    single<Resource> { createResource() }
    single { ResourceInitializer() }
}

private val daoModule = module {
    // Built on first lookup, at which point ConnectionManager is asked for the preferences and
    // results data sources.
    single { PerformanceDAO.createFromDataSource(ConnectionManager.getPreferencesDataSource(), ConnectionManager.getResultsDataSource()) }
    single { BufferBloatDAO.createFromDataSource(ConnectionManager.getBufferBloatDataSource()) }
}

private val serviceModule = module {
    single { AppInitService() }
    single { SystemService() }
    single { SettingsService() }
    single { Reachability() }
    single { ClientAddressInfoService() }
    single { ServerListService() }
    single { ServerSelectionService() }
    single { NetworkInfoService() }
    single { TracerouteService() }
    single { PerformanceDBService() }
    single { PerformanceResultsService() }
    single { BufferBloatDBService() }
    single { BufferBloatResultsService() }
    single { WindowSetupService() }
    single { FeedbackService() }
    single { UpdateService() }
    single { ImportExportService() }
    single { DnsTargetService() }
    // As a factory, every lookup calls InternalSettings.getInstance() again instead of Koin
    // caching the returned object.
    factory { InternalSettings.getInstance() }
}

private val uiModule = module {
    // Each request builds a new OverlayDialog on the overlay held by AppData; the !! throws a
    // NullPointerException if no overlay has been set when a dialog is first requested.
    factory { params ->
        // Without a parameter the dialog defaults to true
        val showRequestAccepted = if (params.isEmpty()) true else params.get<Boolean>()
        OverlayDialog(get<AppData>().overlay!!, showRequestAccepted).apply {
            // Key bindings are switched off while the dialog is on screen and back on once it
            // hides, so shortcuts don't act behind an open dialog; any other event leaves the flag
            // as it is.
            setDialogEventHandler { _, e ->
                when (e) {
                    DialogEvent.SHOWN -> get<AppData>().ignoreKeyBindings = true
                    DialogEvent.HIDDEN -> get<AppData>().ignoreKeyBindings = false
                }
            }
        }
    }
    single { MeasurementDialogs() }
    single { SettingsDialogs() }
    single { NotificationHelper() }
    // A second, separate NotificationHelper that is reached only with this qualifier; unqualified
    // lookups get the instance above.
    single(named("NotificationHelper.external")) { NotificationHelper() }
    single { StickyMessageHelper() }
    // HostServices come from AppData, everything else is resolved through Koin
    single<InjectionFacade> {
        object : KoinInjectionFacade() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : Any> get(type: KClass<T>, namedQualifier: String?, vararg parameters: Any?): T {
                // HostServices is matched by exact KClass equality, and every result is cast to T
                // without a check.
                return when (type) {
                    HostServices::class -> {
                        // Uses the component's own scope when the facade is a scoped component and
                        // the root scope otherwise, so AppData comes from Koin in both cases.
                        val appData: AppData = if (this is KoinScopeComponent) scope.get() else getKoin().scopeRegistry.rootScope.get()
                        appData.hostServices
                    }
                    else -> super.get(type, namedQualifier, *parameters)
                } as T
            }

        }
    }
    single {
        val filename =
            if (System.getProperty("dev", "false").toBoolean()) "/res/dev_version.properties" else "/res/version.properties"
        VersionInfo(App::class, filename)
    }
    // Exposes only the data of the VersionInfo singleton, so its properties are loaded once, when
    // first requested.
    single<VersionInfoData> { get<VersionInfo>().data }
    single { TextFlowService.getInstance() }
    // The EventDispatcher parameter is optional; without it, getOrNull passes null to getInstance.
    factory { param -> KeyEventDispatcher.getInstance(get<AppData>(), param.getOrNull<EventDispatcher>()) }
}

/**
 * All the modules that are used in the application that will be setup when
 * starting the application.
 */
val appModules = arrayOf(
    appModelModule,
    PhaseContent.module,
    resourceModule,
    daoModule,
    MeasurementType.measurementModule,
    SpeedtestLoggerService.module,
    LEOSatelliteDetectionService.module,
    VPNDetectionService.module,
    PersistentCommandProcessInit.module,
    WlanInformationService.module,
    serviceModule,
    AnalyticsService.module,
    ExportResultsService.module,
    uiModule
)
