package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.clear
import com.dlsc.gmapsfx.GoogleMapView
import com.dlsc.gmapsfx.MapComponentInitializedListener
import com.dlsc.gmapsfx.javascript.`object`.LatLong
import com.dlsc.gmapsfx.javascript.`object`.MapOptions
import com.dlsc.gmapsfx.javascript.`object`.MapTypeIdEnum
import javafx.scene.control.ToggleButton
import javafx.scene.input.ScrollEvent
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

class MapSetupAction(private val overview: PerformanceResultsOverview, private val controller: PerformanceResultsOverviewController) {

    /**
     * Builds the map card when showMap is set, then loads results; the toggles stay disabled until
     * one of the two paths re-enables them.
     */
    suspend fun run() {
        // disable user interaction while the map is initialized
        overview.toggleGroup.toggles.forEach { (it as ToggleButton).isDisable = true }

        // initialize show map, if enabled
        if (controller.showMap) {
            val mapCardNode = overview.mapCard.content
            // Clearing first keeps a repeated run from adding a second map view to the card.
            mapCardNode.clear()

            val mapNodes = overview.mapCard.content.children
            controller.mapView = GoogleMapView().apply {
                minHeight = 320.0
                // Pins the map to a fixed 320 pixel height.
                maxHeight = minHeight

                setKey("YOUR_GOOGLE_MAPS_API_KEY")

                // Plain wheel scrolling is forwarded to the parent, so the surrounding view
                // scrolls instead of the map.
                addEventFilter(ScrollEvent.ANY) { event ->
                    // only allow zooming when the ctrl key is pressed
                    if (!event.isControlDown) {
                        // copy event and pass to parent
                        parent.fireEvent(event.copyFor(parent, parent))

                        // stop event propagation to parent
                        event.consume()
                    }
                }
            }
            mapNodes.add(controller.mapView)

            // This callback is asynchronous; run waits for it only through the fixed delay below.
            controller.mapView?.addMapInitializedListener(object : MapComponentInitializedListener {
                override fun mapInitialized() {
                    controller.map = controller.mapView?.createMap(MapOptions().apply {
                        center(LatLong(46.80121, 8.22669))
                        mapType(MapTypeIdEnum.ROADMAP)
                        mapTypeControl(false)
                        overviewMapControl(false)
                        panControl(false)
                        rotateControl(false)
                        scaleControl(false)
                        streetViewControl(false)
                        zoomControl(true)
                        zoom(8.0)
                    })

                    // initialization done: remove the initialization listener
                    controller.mapView?.removeMapInitializedListener(this)
                    controller.mapInitDone = true

                    // initialize results: add markers
                    PerformanceResultsOverviewController.results?.let { controller.fillMarkers(it) } ?: controller.initResults()

                    overview.mapCard.card.isVisible = true
                    overview.toggleGroup.toggles.forEach { (it as ToggleButton).isDisable = false }
                }
            })

            // wait for the map to initialize
            delay(2.seconds)
        }

        // if the map is null, hide the map card, load the results here and enable user interaction
        if (controller.map == null) {
            // Reached when showMap is off or no map was created within the two-second wait.
            overview.mapCard.card.isVisible = false
            controller.initResults()
            overview.toggleGroup.toggles.forEach { (it as ToggleButton).isDisable = false }
        }
    }
}
