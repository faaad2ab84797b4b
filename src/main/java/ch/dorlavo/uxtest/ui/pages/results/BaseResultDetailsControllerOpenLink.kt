/*
 * Callable that forwards a link string to the controller's openLink.
 */
package ch.dorlavo.uxtest.ui.pages.results

internal class BaseResultDetailsControllerOpenLink<RESULT_TYPE : Result>(
    private val controller: BaseResultDetailsController<RESULT_TYPE>
) : (String) -> Unit {
    override fun invoke(link: String) {
        controller.openLink(link)
    }
}
