/*
 * Mouse handler that lets a stage be resized by dragging the edges of its scene. MOUSE_MOVED picks
 * a resize cursor from the pointer's edge zone and stores it in cursorEvent. MOUSE_PRESSED records
 * the pointer's offset from the far edges. MOUSE_DRAGGED then resizes along the edges named by
 * cursorEvent. A drag therefore acts on the zone found by the last move event.
 */
package ch.dorlavo.uxtest.ui

import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

/**
 * border is the width, in scene pixels, of each edge band; corner zones are twice as wide.
 */
internal class ResizeListener(private val stage: Stage, private val border: Int = 3) : EventHandler<javafx.scene.input.MouseEvent> {
    private var cursorEvent = Cursor.DEFAULT
    private var startX = 0.0
    private var startY = 0.0
    /**
     * While true, each event only resets the cursor to the default and does nothing else.
     */
    var ignoreEvent: Boolean = false

    override fun handle(mouseEvent: javafx.scene.input.MouseEvent?) {
        if (mouseEvent == null) return
        val mouseEventType = mouseEvent.eventType
        val scene = stage.scene
        scene.cursor = Cursor.DEFAULT
        if (ignoreEvent) {
            return
        }
        val mouseEventX = mouseEvent.sceneX
        val mouseEventY = mouseEvent.sceneY
        val sceneWidth = scene.width
        val sceneHeight = scene.height

        if (javafx.scene.input.MouseEvent.MOUSE_MOVED == mouseEventType) {
            // Corners are tested before single edges. With border 3 and scene width 400, a point
            // at x 397, y 2 gives NE_RESIZE.
            cursorEvent = if (mouseEventX < border * 2 && mouseEventY < border * 2) Cursor.NW_RESIZE
            else if (mouseEventX < border * 2 && mouseEventY > sceneHeight - border * 2) Cursor.SW_RESIZE
            else if (mouseEventX > sceneWidth - border * 2 && mouseEventY < border * 2) Cursor.NE_RESIZE
            else if (mouseEventX > sceneWidth - border * 2 && mouseEventY > sceneHeight - border * 2) Cursor.SE_RESIZE
            else if (mouseEventX < border) Cursor.W_RESIZE
            else if (mouseEventX > sceneWidth - border) Cursor.E_RESIZE
            else if (mouseEventY < border) Cursor.N_RESIZE
            else if (mouseEventY > sceneHeight - border) Cursor.S_RESIZE
            else Cursor.DEFAULT
            scene.cursor = cursorEvent
        } else if (javafx.scene.input.MouseEvent.MOUSE_EXITED == mouseEventType || javafx.scene.input.MouseEvent.MOUSE_EXITED_TARGET == mouseEventType) {
            scene.cursor = Cursor.DEFAULT
        } else if (javafx.scene.input.MouseEvent.MOUSE_PRESSED == mouseEventType) {
            // These offsets let a drag set width to pointer x plus startX. With stage width 400
            // and a press at x 398, startX is 2, and a drag to x 450 gives width 452.
            startX = stage.width - mouseEventX
            startY = stage.height - mouseEventY
        } else if (javafx.scene.input.MouseEvent.MOUSE_DRAGGED == mouseEventType) {
            if (Cursor.DEFAULT != cursorEvent) {
                // Consuming the event keeps a resize drag from reaching later handlers.
                mouseEvent.consume()

                if (Cursor.W_RESIZE != cursorEvent && Cursor.E_RESIZE != cursorEvent) {
                    // The floor is the larger of the stage's minHeight and twice the border.
                    val minHeight = if (stage.minHeight > (border * 2).toDouble()) stage.minHeight else (border * 2).toDouble()
                    if (Cursor.NW_RESIZE == cursorEvent || Cursor.N_RESIZE == cursorEvent || Cursor.NE_RESIZE == cursorEvent) {
                        // At the floor, the top edge can only grow, once the pointer rises above
                        // the scene. The height grows by the distance the top moves up.
                        if (stage.height > minHeight || mouseEventY < 0) {
                            stage.height = stage.height + (stage.y - mouseEvent.screenY)
                            stage.y = mouseEvent.screenY
                        }
                    } else {
                        // At the floor, a drag is applied only if it would make the stage taller.
                        if (stage.height > minHeight || mouseEventY + startY - stage.height > 0) {
                            stage.height = mouseEventY + startY
                        }
                    }
                }

                if (Cursor.N_RESIZE != cursorEvent && Cursor.S_RESIZE != cursorEvent) {
                    val minWidth = if (stage.minWidth > (border * 2).toDouble()) stage.minWidth else (border * 2).toDouble()
                    if (Cursor.NW_RESIZE == cursorEvent || Cursor.W_RESIZE == cursorEvent || Cursor.SW_RESIZE == cursorEvent) {
                        if (stage.width > minWidth || mouseEventX < 0) {
                            stage.width = stage.width + (stage.x - mouseEvent.screenX)
                            stage.x = mouseEvent.screenX
                        }
                    } else {
                        if (stage.width > minWidth || mouseEventX + startX - stage.width > 0) {
                            stage.width = mouseEventX + startX
                        }
                    }
                }
            }
        }
    }
}
