// Stand-in for the Countly Java SDK (package ly.count.sdk.java.internal): the feedback widget a Countly service offers.
package ly.count.sdk.java.internal

@Suppress("EnumEntryName")
enum class FeedbackWidgetType { survey, nps, rating }

class CountlyFeedbackWidget(
    @JvmField var widgetId: String,
    @JvmField var type: FeedbackWidgetType,
    @JvmField var name: String,
    @JvmField var tags: Array<String> = emptyArray(),
)
