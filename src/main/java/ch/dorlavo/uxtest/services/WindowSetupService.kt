package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.ui.utils.WindowSetup
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.window.WindowsSetupAttributeHandler
import ch.dorlavo.library.desktop.core.window.WindowSetupService as CoreWindowSetupService
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import javafx.stage.Stage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Helper to store, read & apply data to JavaFX Window (Stage) elements
 */
class WindowSetupService()
  : KoinComponent
{
  companion object
  {
    // Built once when the companion is initialised and shared by every instance.
    val defaultSetup: WindowSetup = buildDefaultSetup()

    // 1050 wide by 650 high, not maximized; position is negative infinity rather than a screen
    // coordinate.
    fun buildDefaultSetup() =
      WindowSetup.Builder()
          .maximized(false)
          .height(650.0)
          .width(1050.0)
          .posX(Double.NEGATIVE_INFINITY)
          .posY(Double.NEGATIVE_INFINITY)
          .build()
  }
  /**
   * defers creation of the logger until it is needed.
   * The used variant of lazy uses `LazyThreadSafetyMode.SYNCHRONIZED` by default.
   */
  private val logger by lazy{ createLogger(this) }

  // Resolved by Koin on first access, so Koin must be started before any preference call.
  private val dao: PerformanceDAO by inject()

  private val coreService =
    CoreWindowSetupService.getInstance(
      object: WindowsSetupAttributeHandler<Nothing>
      {
        override fun <T> get(key: String): T?
        {
          return getPreference<T>(key)
        }

        override fun <T> set(
          key: String,
          value: T,
        ): Boolean?
        {
          return setPreference(key, value)
        }

      },
      defaultSetup
    ).also {
      // Runs after getInstance; each key maps to itself, so stored preference keys keep the core
      // names.
      CoreWindowSetupService.updateKeyMap(
      mapOf(
        "window.maximized" to "window.maximized",
        "window.width" to "window.width",
        "window.height" to "window.height",
        "window.pos.x" to "window.pos.x",
        "window.pos.y" to "window.pos.y",
      )
    )
    }


  private fun <T> getPreference(key: String): T?
  {
    return try
    {
      // Unchecked cast; a stored value of another type fails later at the caller, not here.
      dao.getPreference(key) as T?
    } catch (e: Exception)
    {
      // Read failures are logged and turned into null instead of propagating.
      logger.warn("Couldn't read window setup preference '$key': ${e.message}", e)
      null
    }
  }

  private fun <T> setPreference(
    key: String,
    value: T,
  ): Boolean?
  {
    return try
    {
      dao.setPreference(key, value)
    } catch (e: Exception)
    {
      logger.warn("Couldn't save window setup preference '$key' with value '$value': ${e.message}", e)
      // Null, not an exception, tells the caller that saving failed.
      null
    }
  }


  /**
   * @return current window setup (@see [current])
   * @param stage application window instance
   * @param doSet set the values as read right away (true), or not (false)
   */
  fun readAndApply(stage: Stage, doSet: Boolean = false): WindowSetup
  {
    return coreService.readAndApply<Nothing>(stage, doSet)
  }

  /**
   * @return current window setup
   * @param stage application window instance
   */
  fun current(stage: Stage) = coreService.current(stage)

  fun findAndSetScreen(stage: Stage, windowSetup: WindowSetup): Boolean =
    coreService.findAndSetScreen(stage, windowSetup)

  fun save(stage: Stage) = coreService.save(stage)

  fun read(): WindowSetup? = coreService.read<Nothing>()
}
