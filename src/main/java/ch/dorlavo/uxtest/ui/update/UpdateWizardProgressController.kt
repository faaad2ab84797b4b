/*
 * Runs the progress page of the update wizard. Once an injection facade lands in diHolder, it
 * finds the Wizard and waits for the PROGRESS page to become current. It then downloads the update
 * into the model's target directory, showing sizes and progress in the ui, and verifies the
 * downloaded file. The result is stored in the model, and the follow-up page is chosen. Every
 * outcome sets next first and trigger second, so observers should read next when trigger turns
 * true. The model must be assigned before the PROGRESS page shows, and dispose undoes what init
 * registers.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.InjectionFacade
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.UpdateService
import ch.dorlavo.uxtest.services.UpdateService.VerificationResult
import ch.dorlavo.uxtest.utils.SpeedFormatter
import java.util.Locale
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class UpdateWizardProgressController(
    internal val ui: UpdateWizardProgress
) : KoinComponent, Disposable {

    internal val logger: Logger by lazy { createLogger(this) }

    internal val appReady: AppReady by inject()

    private val resource: Resource by inject()

    /**
     * Re-applies all page texts whenever the resource locale changes.
     */
    private val languageListener = ChangeListener<Locale> { _, _, n -> updateLanguage(n) }

    internal val update: UpdateService by inject()

    val ready: BooleanProperty = SimpleBooleanProperty(false)

    /**
     * Turned true once the run ends, on every path that reaches a result, after next has been set.
     */
    val trigger = SimpleBooleanProperty(false)

    /**
     * Defaults to DONE but is always overwritten before trigger is set.
     */
    val next = SimpleObjectProperty<WizardPages>(UpdateWizardPages.DONE)

    val diHolder: ObjectProperty<InjectionFacade?> = SimpleObjectProperty(this, "di", null)

    lateinit var model: UpdateModel

    private var diSub: Subscription? = null

    private var currentPageSub: Subscription? = null

    fun init() {
        diSub?.unsubscribe()
        // Null values are skipped. After the first non-null facade is handled, the subscription
        // removes itself at the end of this block, so later facades are ignored.
        diSub = diHolder.subscribeCompat { v ->
            v ?: return@subscribeCompat

            v.get(Wizard::class)?.apply {
                // init runs twice (page built, then handed the facade), which hooks the page twice: one download
                currentPageSub?.unsubscribe()
                // Only the first time PROGRESS becomes current starts a download. The subscription
                // is dropped right after launching, so coming back to the page does not start
                // another one.
                currentPageSub = currentPageProperty.subscribeCompat { page ->
                    if (page == UpdateWizardPages.PROGRESS) {
                        // The body runs on the JavaFX dispatcher, so the ui and property writes
                        // made directly in it happen on the FX thread.
                        with(CoroutineScope(Dispatchers.JavaFx)) {
                            launch(exceptionHandler(logger)) {
                                // Without update info there is nothing to download. Example:
                                // updateInfo is null, so sha256Matches becomes null and next
                                // becomes FAILED.
                                if (appReady.updateCheckResult.updateInfo == null) {
                                    logger.error("No update information available.")
                                    model = model.copy(sha256Matches = null)
                                    next.set(UpdateWizardPages.FAILED)
                                    trigger.set(true)
                                    return@launch
                                }
                                // TODO can we do this better?
                                ui.progressSep.setText(" / ")
                                // The file path is targetDirectory resolved with the update's
                                // filename. Both targetDirectory and updateInfo must be non-null
                                // here, or the !! throws.
                                val result = update.downloadUpdate(
                                    appReady.updateCheckResult,
                                    model.targetDirectory!!.resolve(appReady.updateCheckResult.updateInfo!!.filename),
                                    onSize = { bytes ->
                                        ui.progressTotal.setText(SpeedFormatter.formatBytes(bytes, unit = 2, showDecimalValues = true)) },
                                    onTransferred = { bytes ->
                                        ui.progressBytes.setText(SpeedFormatter.formatBytes(bytes, unit = 2, showDecimalValues = true)) },
                                    onProgress = { percent ->
                                        ui.progressBar.setProgress(percent) }
                                )
                                // A false result from downloadUpdate ends the run as FAILED, and
                                // no verification is attempted.
                                if (!result) {
                                    logger.error("Failed to download update.")
                                    model = model.copy(sha256Matches = null)
                                    next.set(UpdateWizardPages.FAILED)
                                    trigger.set(true)
                                    return@launch
                                }
                                // A negative value puts the JavaFX ProgressBar into indeterminate
                                // mode while the checksum is verified.
                                ui.progressBar.setProgress(-1.0)
                                val verificationResult = update.verifyDownloadedFile(
                                    appReady.updateCheckResult,
                                    model.targetDirectory!!.resolve(appReady.updateCheckResult.updateInfo!!.filename)
                                )
                                // The verification outcome is kept in the model so later pages can
                                // read it.
                                model = model.copy(
                                    sha256Matches = verificationResult
                                )
                                // SUCCESS leads to DONE, FAILED to FAILED, and UNKNOWN to UNKNOWN.
                                when (verificationResult) {
                                    VerificationResult.SUCCESS -> next.set(UpdateWizardPages.DONE)
                                    VerificationResult.FAILED -> next.set(UpdateWizardPages.FAILED)
                                    VerificationResult.UNKNOWN -> next.set(UpdateWizardPages.UNKNOWN)
                                }
                                // Set last, so next already holds the target page when listeners
                                // react.
                                trigger.set(true)
                            }
                        }
                        // Unsubscribes as soon as the coroutine is launched, not when it
                        // completes.
                        currentPageSub?.unsubscribe()
                    }
                }
            }
            diSub?.unsubscribe()
        }

        // A listener is added on every init call, while dispose removes it once.
        resource.localeProperty().addListener(languageListener)

        // Fills the texts immediately instead of waiting for a locale change.
        updateLanguage()
    }

    /**
     * Safe to call before init, since both subscriptions are null-checked.
     */
    override fun dispose() {
        diSub?.unsubscribe()
        currentPageSub?.unsubscribe()
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * The locale argument is not read. Texts are looked up in resource under
     * update.wizard.progress keys and bound to the labels' text properties.
     */
    fun updateLanguage(locale: Locale? = null) {
        val prefix = "update.wizard.progress"
        "${prefix}.title".translateWith(resource).applyTo(ui.title.textProperty())

        "${prefix}.subtitle".translateWith(resource).applyTo(ui.subtitle.textProperty())

        "${prefix}.running".translateWith(resource).applyTo(ui.progressTitle.textProperty())
        "${prefix}.transferred".translateWith(resource).applyTo(ui.progressTransferred.textProperty())
    }
}
