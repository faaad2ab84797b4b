/*
 * Shows the open-source page, the feedback dialog and the ratings prompt over a window's overlay.
 * Koin is wired to the program's own services on SQLite databases created in a temporary home.
 * start sets the home, shows the window, creates each database file with the DDL its DAO needs,
 * adds the analytics module and loads the settings. Dialogs block in show until they close, so the
 * tests either run show on a thread of their own or queue their clicks with runLater before the
 * click that opens a dialog. All tests share the overlay, the home and the Koin context, and stop
 * ends both after the last test.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.definition.Tables
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.res.createResource
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.CountlyService
import ch.dorlavo.uxtest.services.FeedbackService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.sqliteDataSource
import ch.dorlavo.uxtest.ui.StickyMessageCallback
import ch.dorlavo.uxtest.ui.StickyMessageHelper
import ch.dorlavo.uxtest.ui.other.FeedbackDialog
import ch.dorlavo.uxtest.ui.root.info.RatingsMessage
import ch.dorlavo.uxtest.waitFor
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ly.count.sdk.java.Countly
import ly.count.sdk.java.internal.CountlyFeedbackWidget
import ly.count.sdk.java.internal.FeedbackWidgetType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform.getKoin
import tools.jackson.databind.json.JsonMapper

/** The open-source page, the feedback dialog and the ratings prompt in a window, on the program's own services. */
class InfoPagesTest {
    companion object {
        /**
         * One home for all tests; the log file and every database file are created under it.
         */
        private val home = Files.createTempDirectory("pages-home")
        private lateinit var overlay: StackPane
        private lateinit var stage: Stage

        /**
         * Each call opens a database file under home and runs the given DDL statements on it.
         */
        private fun dataSource(file: String, vararg ddl: String) = sqliteDataSource(home, file, *ddl)

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", home.toString())
            overlay = StackPane(VBox())
            stage = showWindow(overlay, 1000.0, 700.0)
            startKoin {
                modules(module {
                    single { AppData() }
                    single { AppSettings() }
                    single { BufferBloatSettings.getInstance() }
                    single<Resource> { createResource(false, false) }
                    single<VersionInfoData> { VersionInfo(SettingsService::class, "/res/version.properties").data }
                    // Settings and results live in separate files, each created with its own
                    // tables.
                    single { PerformanceDAO.createFromDataSource(
                        dataSource("settings.db", Tables.Preferences.SQL_CREATE),
                        dataSource("performance.db", Tables.Results.SQL_CREATE, Tables.ResultDetails.SQL_CREATE)) }
                    single { BufferBloatDAO.createFromDataSource(dataSource("bufferbloat.db", Tables.BufferBloatPreferences.SQL_CREATE)) }
                    single { SettingsService() }
                    single { FeedbackService() }
                    single { StickyMessageHelper() }
                    single { TextFlowService.getInstance() }
                    factory { OverlayDialog(overlay) }
                }, AnalyticsService.module)
            }
            // Runs after startKoin because SettingsService is taken from the context started just
            // above.
            getKoin().get<SettingsService>().run { loadMeasurementSettings(); loadAppSettings() }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            stopKoin()
            onFx { stage.close() }
        }

        /**
         * single throws when the text matches no button or more than one.
         */
        private fun Node.button(text: String) = all().filterIsInstance<Button>().single { it.text == text }
    }

    @Test
    fun `open-source page shows one card per library the build ships, each opening on a click`() {
        // The number of entries in the bundled open-source.json is the number of cards expected.
        val shipped = JsonMapper().readTree(OpenSource::class.java.getResourceAsStream("/res/open-source.json")).size()
        val page = OpenSource()
        val cards = onFx {
            // Built on the FX thread, and the card list is copied before leaving it.
            overlay.children.setAll(page.initAndBuild())
            page.cardsContainer!!.children.toList()
        }
        assertTrue(shipped > 10)
        assertEquals(shipped, cards.size)
        // The Kotlin Stdlib card is a VBox with its header row first and its collapsible content
        // last.
        val card = cards.first { it.all().filterIsInstance<Label>().any { l -> l.text.startsWith("Kotlin Stdlib ") } } as VBox
        assertTrue(card.all().filterIsInstance<Label>().any { it.text.matches(Regex("Kotlin Stdlib .* - Apache-2.0")) })
        val header = card.children.first() as HBox
        val content = card.children.last()
        assertFalse(content.isVisible)
        // A single primary click on the header makes the content visible.
        onFx { Event.fireEvent(header, MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, false, false, false, null)) }
        assertTrue(content.isVisible)
        // Puts a fresh VBox back, so the next test finds an empty overlay.
        onFx { overlay.children.setAll(VBox()) }
    }

    @Test
    fun `feedback dialog hands the logs to the feedback service and ends with true`() {
        // Gives the feedback service a log file to collect and zip.
        val log = home.resolve(".dorlavo/performance/logs/dorlavoSpeedTest.log")
        Files.createDirectories(log.parent)
        Files.writeString(log, "a log line\n")
        val shown = CompletableFuture<Pane>()
        val result = CompletableFuture<Boolean?>()
        // show blocks until the dialog closes, so it runs on its own thread while the test drives
        // the dialog.
        Thread {
            // as the menu's feedback entry shows it
            result.complete(getKoin().get<OverlayDialog>().show<Boolean>() {
                FeedbackDialog { submitted ->
                    dispose()
                    // The submitted answer becomes the dialog's result, then close lets show
                    // return it.
                    this@show.result = submitted
                    this@show.close()
                }.initAndBuild().also { shown.complete(it) }
            })
        }.start()
        // Waits at most ten seconds for the dialog pane to be built.
        val dialog = shown.get(10, TimeUnit.SECONDS)
        onFx { dialog.button("Yes").fire() }
        // the service has zipped the logs, tried the upload and opened the feedback page; the answer is shown
        waitFor("the feedback result") { dialog.all().any { it is Button && it.text == "Close" } }
        onFx { dialog.button("Close").fire() }
        assertEquals(true, result.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun `ratings prompt from the analytics service's widget opens the rating and can be hidden for 90 days`() {
        val panes = mutableListOf<Pane>()
        // The callback adds each pane shown and removes it when hidden, so panes holds what is on
        // screen.
        getKoin().get<StickyMessageHelper>().addCallback(object : StickyMessageCallback {
            override fun showMessage(ui: Pane) { panes += ui }
            override fun hideMessage(ui: Pane) { panes -= ui }
        })
        // Adds a rating widget, so getFeedbackWidgets has one to hand back.
        Countly.instance().feedbackWidgets += CountlyFeedbackWidget("w1", FeedbackWidgetType.rating, "Rate us")
        // as the root page does once the analytics service is up
        onFx { getKoin().get<CountlyService>().getFeedbackWidgets { widgets ->
            widgets.firstOrNull { it.type == FeedbackWidgetType.rating }?.let { RatingsMessage.show(it) } } }
        // single fails unless exactly one message was shown.
        val message = panes.single()
        val settings = getKoin().get<SettingsService>()
        assertFalse(settings.hideRatingsMessage)

        val ratingTitles = CompletableFuture<List<String>>()
        val hidden = CompletableFuture<Unit>()
        // Each nested runLater is queued before the click that opens a blocking dialog, so it runs
        // while that dialog is shown and closes it.
        Platform.runLater {
            // runs while the rating's web dialog is shown
            Platform.runLater {
                ratingTitles.complete(overlay.all().filterIsInstance<Label>().map { it.text })
                overlay.button("Close").fire()
            }
            message.button("Rate now").fire()
            // runs while the "don't ask again" dialog is shown
            Platform.runLater {
                overlay.all().filterIsInstance<CheckBox>().single().isSelected = true
                overlay.button("Yes").fire()
                hidden.complete(Unit)
            }
            // Not now opens the "don't ask again" dialog, which the step queued above answers with
            // its box ticked.
            message.button("Not now").fire()
        }
        assertTrue("Rate the program" in ratingTitles.get(10, TimeUnit.SECONDS))
        // Waits until the second dialog has been answered.
        hidden.get(10, TimeUnit.SECONDS)
        assertTrue(settings.hideRatingsMessage)
        // Hiding the prompt removed its pane through hideMessage.
        assertTrue(panes.isEmpty())
        // the choice holds for 90 days
        settings.setHideRatingsMessageTimestamp(LocalDateTime.now().minusDays(91))
        assertFalse(settings.hideRatingsMessage)
    }
}
