package ch.dorlavo.uxtest

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.ScrollPane
import javafx.stage.Stage
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.sqlite.javax.SQLiteConnectionPoolDataSource

// What the tests that show the program's screens share: the toolkit, a window, the FX thread and lookups in a scene.

/** A fresh user folder for the program, whose override file points its addresses at this machine, so a start needs no internet. */
fun localHome(prefix: String): Path = Files.createTempDirectory(prefix).also { home ->
    System.setProperty("user.home", home.toString())
    home.resolve(".dorlavo/performance").createDirectories().resolve("override.properties")
        .writeText("performance.url=127.0.0.1\nperformance.protocol=http\nupdate.baseUrl=http://127.0.0.1:9\n")
}

/** Starts the JavaFX toolkit; it may already run for another test class in this JVM. */
fun startFx() {
    try { Platform.startup {} } catch (_: IllegalStateException) { }
    Platform.setImplicitExit(false)
}

/** A shown window of [width] by [height] holding [root]; [op] readies its scene first. */
fun showWindow(root: Parent, width: Double, height: Double, op: Scene.() -> Unit = {}): Stage {
    startFx()
    return onFx { Stage().apply { scene = Scene(root, width, height).apply(op); show() } }
}

/** Runs [op] on the FX thread and returns its result, or throws what it threw. */
fun <T> onFx(op: () -> T): T {
    val result = CompletableFuture<T>()
    Platform.runLater { runCatching(op).fold(result::complete, result::completeExceptionally) }
    return result.get(60, TimeUnit.SECONDS)
}

/** Asks [find] on the FX thread every 100 ms until it answers, for [seconds] at most. */
fun <T : Any> await(what: String = "the screen the test looks for", seconds: Int = 10, find: () -> T?): T {
    repeat(seconds * 10) { onFx(find)?.let { return it }; Thread.sleep(100) }
    throw AssertionError("timed out waiting for $what")
}

/** Waits until [check] holds on the FX thread, for [seconds] at most. */
fun waitFor(what: String, seconds: Int = 10, check: () -> Boolean) {
    await(what, seconds) { check().takeIf { it } }
}

/** The node and all below it, a scroll pane's content included before it has its skin. */
fun Node.all(): List<Node> = listOf(this) + ((this as? ScrollPane)?.content?.all() ?: emptyList()) +
    ((this as? Parent)?.childrenUnmodifiable?.flatMap { it.all() } ?: emptyList())

/** The path a user picks in the system's file or folder dialog, which a test can't drive: set where [page]'s dialog answer goes (on the FX thread). */
fun pick(page: Any, path: Path) {
    val controller = (page.javaClass.getDeclaredField("controller\$delegate").apply { isAccessible = true }.get(page) as Lazy<*>).value!!
    @Suppress("UNCHECKED_CAST")
    (controller.javaClass.getDeclaredField("path").apply { isAccessible = true }.get(controller) as ObjectProperty<Path>).set(path)
}

/** An SQLite database [file] in [folder], with the tables [ddl] creates. */
fun sqliteDataSource(folder: Any, file: String, vararg ddl: String) = SQLiteConnectionPoolDataSource().apply {
    url = "jdbc:sqlite:$folder/$file"
    connection.use { c -> c.createStatement().use { s -> ddl.forEach { s.executeUpdate(it) } } }
}
