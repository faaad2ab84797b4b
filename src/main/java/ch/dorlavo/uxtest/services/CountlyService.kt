package ch.dorlavo.uxtest.services

import ly.count.sdk.java.internal.CountlyFeedbackWidget

/**
 * Interface for the service responsible for retrieving Countly widgets and their associated URLs.
 */
interface CountlyService {

    /**
     * Retrieves the list of feedback widgets.
     *
     * @param op The operation to be performed as a call back on the list of feedback widgets.
     */
    fun getFeedbackWidgets(op: (List<CountlyFeedbackWidget>) -> Unit = { })

    /**
     * Retrieves the URL associated with the provided CountlyFeedbackWidget.
     *
     * @param widget The Countly Feedback Widget to find the URL for.
     * @return The URL of the widget, or null.
     */
    fun getUrlForWidget(widget: CountlyFeedbackWidget): String?
}
