package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.formatWith
import ch.dorlavo.library.desktop.core.res.translateWith
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.materialdesign2.MaterialDesignH
import org.kordamp.ikonli.materialdesign2.MaterialDesignI
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object MessageDialogs : KoinComponent {
    /**
     * Resolved lazily through Koin on first use, so Koin must be started before any dialog is
     * shown.
     */
    private val resource: Resource by inject()

    /**
     * Shows a simple informational message dialog with an OK button.
     *
     * @param titleKey The resource key for the dialog title.
     * @param messageKey The resource key for the dialog message.
     * @param titleParams Optional parameters for the title.
     * @param messageParams Optional parameters for the message.
     */
    fun showMessageDialog(
        titleKey: String,
        messageKey: String,
        titleParams: Array<Any> = emptyArray(),
        messageParams: Array<Any> = emptyArray()
    ) {
        // Each key is translated first, then formatted with its own params; title and message
        // params are never mixed.
        MessageDialog.show(
            title = titleKey.translateWith(resource).formatWith(titleParams),
            message = messageKey.translateWith(resource).formatWith(messageParams),
            buttonTypes = listOf(MessageDialog.Result.OK),
            configureCard = { config ->
                config.iconLabel.isVisible = true
                config.icon.iconCode = MaterialDesignI.INFORMATION
                config.message.textAlignment = TextAlignment.CENTER
            },
        )
    }

    /**
     * Shows a question dialog with YES and NO buttons.
     *
     * @param titleKey The resource key for the dialog title.
     * @param messageKey The resource key for the dialog message.
     * @param titleParams Optional parameters for the title.
     * @param messageParams Optional parameters for the message.
     * @param onClose Callback invoked with the user's response.
     */
    fun showQuestionDialog(
        titleKey: String,
        messageKey: String,
        titleParams: Array<Any> = emptyArray(),
        messageParams: Array<Any> = emptyArray(),
        onClose: (MessageDialog.Result) -> Unit = { _ -> }
    ) {
        // YES keeps its default styling; only the button whose userData equals Result.NO is
        // restyled below.
        MessageDialog.show(
            title = titleKey.translateWith(resource).formatWith(titleParams),
            message = messageKey.translateWith(resource).formatWith(messageParams),
            buttonTypes = listOf(
                MessageDialog.Result.YES,
                MessageDialog.Result.NO
            ),
            configureCard = { config ->
                config.iconLabel.isVisible = true
                config.icon.iconCode = MaterialDesignH.HELP_CIRCLE
                config.message.textAlignment = TextAlignment.CENTER
            },
            configureButtons = { buttonConfig ->
                // Configure the "NO" button style (e.g. make it secondary)
                buttonConfig.buttons
                    .filter { MessageDialog.Result.NO == it.userData }
                    .forEach { button ->
                        button.styleClass.remove("primary")
                        // The primary class is removed before secondary is added, so NO is not
                        // left carrying both styles.
                        button.styleClass.add("secondary")
                    }
            },
            onClose = onClose
        )
    }

    /**
     * Shows a message dialog with the specified title, message, and button types,
     * allowing for custom configuration of the dialog components.
     *
     * @param titleKey The resource key for the dialog title.
     * @param messageKey The resource key for the dialog message.
     * @param titleParams Optional parameters for the title.
     * @param messageParams Optional parameters for the message.
     * @param buttonTypes List of button types to display (e.g., OK, CANCEL).
     * @param configureCard A lambda to configure the dialog card component.
     * @param configureButtons A lambda to configure the dialog buttons.
     * @param onClose A lambda to handle actions when the dialog is closed, receiving the result.
     */
    fun showGenericMessageDialog(
        titleKey: String,
        messageKey: String,
        titleParams: Array<Any> = emptyArray(),
        messageParams: Array<Any> = emptyArray(),
        buttonTypes: List<MessageDialog.Result> = emptyList(),
        configureCard: ((MessageDialog.DialogConfig) -> Unit) = { _ -> },
        configureButtons: ((MessageDialog.ButtonConfig) -> Unit) = { _ -> },
        onClose: ((MessageDialog.Result) -> Unit) = { _ -> }
    ) {
        // Nothing is preset here: buttons, icon and card settings all come from the caller, and
        // buttonTypes defaults to an empty list.
        MessageDialog.show(
            title = titleKey.translateWith(resource).formatWith(titleParams),
            message = messageKey.translateWith(resource).formatWith(messageParams),
            buttonTypes = buttonTypes,
            configureCard = configureCard,
            configureButtons = configureButtons,
            onClose = onClose
        )
    }
}
