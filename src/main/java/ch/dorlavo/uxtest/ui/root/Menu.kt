/*
 * Builds the side navigation menu as a JavaFX VBox: a scrolling column of six collapsible entries,
 * then a fixed settings entry below it. The pane is built on the first read of root and cached,
 * and building it is also what fills every lateinit control field, so those fields can be read
 * only after build() has run. Each entry's items come from a popOver lambda handed to
 * addMenuEntry. Built without a PopOver, the items are kept in fields; built with one, they get
 * localized caption bindings and close that pop-over on click. Clicks go to the lazily created
 * MenuController, which also supplies titles and running-state properties, and init() starts that
 * controller.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderColor
import ch.dorlavo.library.desktop.core.ui.defaultMenuSubHeaderCSSTextFill
import ch.dorlavo.library.desktop.core.ui.lightDropShadow
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.fx.addMenuEntry
import ch.dorlavo.uxtest.fx.createMenuTextButton
import javafx.scene.control.Button
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import javafx.scene.control.TitledPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import org.controlsfx.control.PopOver
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignD
import org.kordamp.ikonli.materialdesign2.MaterialDesignF
import org.kordamp.ikonli.materialdesign2.MaterialDesignG
import org.kordamp.ikonli.materialdesign2.MaterialDesignH
import org.kordamp.ikonli.materialdesign2.MaterialDesignI
import org.kordamp.ikonli.materialdesign2.MaterialDesignM
import org.kordamp.ikonli.materialdesign2.MaterialDesignN
import org.kordamp.ikonli.materialdesign2.MaterialDesignO
import org.kordamp.ikonli.materialdesign2.MaterialDesignP
import org.kordamp.ikonli.materialdesign2.MaterialDesignR
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignT
import org.kordamp.ikonli.materialdesign2.MaterialDesignV
import org.kordamp.ikonli.materialdesign2.MaterialDesignW
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements UIComponent with Any for both type arguments; neither init nor build reads the
 * parameter it receives, and both default parameters are null.
 */
class Menu: UIComponent<Any, Any>, Disposable, KoinComponent {
	
	/**
	 * Injected through Koin on first access, so a Resource definition must be registered before
	 * any popOver builder asks it for a binding by key.
	 */
	private val resource: Resource by inject()

	/**
	 * Lazy, so the controller is created on first use and receives this Menu. That first use is
	 * either init() or a builder lambda reading one of its properties while root is built.
	 */
	private val controller: MenuController by lazy { MenuController(this) }
	
	/**
	 * Cache for the built pane; it stays null until root is first read and is then reused for
	 * every later build() call.
	 */
	private var shadowRoot: Pane? = null
	/**
	 * Set while root is built, before anything reads it, because the content VBox passes it to
	 * adjustScrollSpeed.
	 */
	internal lateinit var scroll: PrettyScrollPane
	
	/**
	 * Each group here holds an entry's icon, its TitledPane and its buttons. All of them are
	 * assigned only while root is built, so reading one earlier throws
	 * UninitializedPropertyAccessException.
	 */
	internal lateinit var measurementsIcon: Labeled
	internal lateinit var measurements: TitledPane
	internal lateinit var measurementsPerformance: Button
	internal lateinit var measurementsBufferBloat: Button
	
	internal lateinit var resultsIcon: Labeled
	internal lateinit var results: TitledPane
	/**
	 * Unlike the buttons, the three sub-header label fields are assigned on every call of the
	 * results popOver builder, whether or not a PopOver is passed. Each therefore holds the label
	 * from the most recent call.
	 */
	internal lateinit var resultsPerformanceLabel: Label
	internal lateinit var resultsPerformanceOverview: Button
	internal lateinit var resultsPerformanceDetails: Button
	internal lateinit var resultsBufferBloatLabel: Label
	internal lateinit var resultsBufferBloatDetails: Button
	internal lateinit var resultsOnlineDataLabel: Label
	internal lateinit var resultsOnlineDataPublicStats: Button
	internal lateinit var resultsOnlineDataAnalysis: Button
	
	internal lateinit var connectionInfoIcon: Labeled
	internal lateinit var connectionInfo: TitledPane
	internal lateinit var connectionInfoWifi: Button
	internal lateinit var connectionInfoNetwork: Button
	
	internal lateinit var appInfoIcon: Labeled
	internal lateinit var appInfo: TitledPane
	internal lateinit var appInfoDescription: Button
	internal lateinit var appInfoHelp: Button
	internal lateinit var appInfoVersion: Button
	internal lateinit var appInfoNews: Button
	internal lateinit var appInfoOpenSource: Button
	
	internal lateinit var aboutIcon: Labeled
	internal lateinit var about: TitledPane
	internal lateinit var aboutDorlavo: Button
	internal lateinit var aboutFinance: Button
	internal lateinit var aboutPrivacyPolicy: Button
	internal lateinit var aboutUserAgreement: Button
	
	internal lateinit var feedbackIcon: Labeled
	internal lateinit var feedback: TitledPane
	internal lateinit var feedbackApp: Button
	internal lateinit var feedbackMeasurements: Button
	
	internal lateinit var settingsIcon: Labeled
	internal lateinit var settings: Button
	
	/**
	 * Becomes true only in init(); nothing in this class resets it.
	 */
	override var isInitiated: Boolean = false
	
	companion object {
		/**
		 * Used as the container's minWidth, so the menu can shrink to a 50 px strip.
		 */
		const val MENU_COLLAPSED_WIDTH = 50.0
		private const val MENU_EXPANDED_WIDTH = 295.0
		private const val MENU_EXPANDED_WIDTH_2 = 295.0
		
		/**
		 * Chooses the expanded width by operating system. Both constants are 295.0, so either
		 * branch yields a preferred and maximum width of 295.0.
		 */
		val expandedWidth: Double
			get() = if (SystemDetection.isUnix()) MENU_EXPANDED_WIDTH_2 else MENU_EXPANDED_WIDTH
		
		/**
		 * These strings become the ids of the six TitledPanes, set in each entry's onNodeCreated
		 * callback.
		 */
		const val MENU_CONTAINER_MEASUREMENTS = "measurements"
		const val MENU_CONTAINER_RESULTS = "results"
		const val MENU_CONTAINER_CONNECTION_INFO = "connectionInfo"
		const val MENU_CONTAINER_APP_INFO = "appInfo"
		const val MENU_CONTAINER_ABOUT = "about"
		const val MENU_CONTAINER_FEEDBACK = "feedback"
	}
	
	/**
	 * Built once and cached. Reading it also fills every lateinit field above as a side effect,
	 * which is why build() must come before any code that touches those fields.
	 */
	private val root: Pane
		get() {
			// The Elvis returns the cached pane when there is one. Otherwise a new VBox is built
			// and stored by the also block at the end.
			return shadowRoot ?: VBox().apply {
				styleClass += "menu-container"
				val menuContainer = this
				setPaddingAll(5.0)
				spacing = 10.0
				// The minimum is the collapsed width and the preferred and maximum are the
				// expanded width, so a parent can size the menu anywhere between 50 and 295 px.
				minWidth = MENU_COLLAPSED_WIDTH
				
				prefWidth = expandedWidth
				maxWidth = expandedWidth
				lightDropShadow()
				
				// The scroll pane grows vertically to take every pixel the 10 px container spacing
				// and the settings entry leave free. That keeps settings pinned at the bottom
				// while the six entries scroll above it.
				children += PrettyScrollPane().apply {
					scroll = this
					isFitToWidth = true
					isFitToHeight = true
					styleClass += "transparent-scroll-pane"
					setVgrow(Priority.ALWAYS)
					// Fit-to-width plus no horizontal scroll bar means entries wrap or clip to the
					// menu width instead of scrolling sideways.
					hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
				
					// Content column with 10 px spacing between entries. It is handed to
					// scroll.content through the let after it is filled.
					VBox(10.0).apply {
						
						adjustScrollSpeed(scroll)
						
						// keeps only one pop-over open at a time
						var lastPo: PopOver? = null
						// Shared click handler for the six entries. It first hides whichever
						// pop-over was last shown, then shows the given one anchored at the button
						// if it was hidden, or hides it if it was showing. Example: opening
						// Results while Measurements is up hides Measurements, records Results in
						// lastPo and shows it. With a null PopOver, only the previous one is
						// hidden.
						val poHandler: (Button, PopOver?) -> Unit = { button, po ->
							if (lastPo?.isShowing == true) {
								lastPo?.hide()
							}
							if (po?.isShowing == false) {
								lastPo = po
								po.show(button)
							} else if (po?.isShowing == true) {
								po.hide()
							}
						}
						
						// addMenuEntry returns a pair; only its first element, the entry icon, is
						// kept here, and it is stored after the call.
						val (icon, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignS.SPEEDOMETER,
							caption = "Measurements",
							onClick = poHandler,
							nodeSetup = { measurements.isExpanded = !measurements.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										// For a detachable pop-over, any existing title binding is
										// cleared and the title then follows the controller's
										// measurement title.
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.measurementTitle)
									}
								}
								listOf(
									createMenuTextButton(
										caption = "Performance Measurement",
										captionBinding = if (po != null) resource.getBinding("menu.measurement.performance") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.measurement.performance.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignS.SPEEDOMETER,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoMeasurement()
										}
									).also {
										// The two measurement buttons disable each other:
										// performance is disabled while a bufferbloat run is
										// active, and the bufferbloat button below is disabled
										// while a performance run is active. Only one kind of
										// measurement can be started at a time.
										it.disableProperty().bind(controller.isBufferBloatRunningProperty)
										// Only the instance built without a PopOver is kept in the
										// field; pop-over copies are created fresh and not stored.
										if (po == null) measurementsPerformance = it
									},
									createMenuTextButton(
										caption = "Bufferbloat Measurement",
										captionBinding = if (po != null) resource.getBinding("menu.measurement.bufferBloat") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.measurement.bufferBloat.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignR.ROUTER_NETWORK,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoBufferBloat()
										}
									).also {
										it.disableProperty().bind(controller.isPerformanceRunningProperty)
										if (po == null) measurementsBufferBloat = it
									}
								)
							},
							onNodeCreated = { measurements = this; measurements.id = MENU_CONTAINER_MEASUREMENTS }
						)
						// The entry icon is kept so MenuController, which receives this Menu, can
						// reach it through the internal field.
						measurementsIcon = icon
						
						val (icon2, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignV.VIEW_LIST,
							caption = "Results",
							onClick = poHandler,
							nodeSetup = { results.isExpanded = !results.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.resultsTitle)
									}
								}
								
								listOf<Control>(
									Label("Performance").apply {
										// Sub-headers take their text colour from an inline style
										// as well as from the menu-sub-header class. They are
										// plain Labels, so clicking them does nothing.
										addClass("menu-sub-header")
										resultsPerformanceLabel = this
										style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
										// Left padding of 10 and top padding of 5; the later
										// Bufferbloat and Online headers set only the left
										// padding.
										setPaddingLeft(10)
										setPaddingTop(5)
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignS.SPEEDOMETER,
											size = 16,
											iconColor = defaultMenuSubHeaderColor
										)
									},
									createMenuTextButton(
										caption = "Overview",
										captionBinding = if (po != null) resource.getBinding("menu.results.overview") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.results.overview.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignM.MAGNIFY,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoPerformanceResultsOverview()
										}
									).also {
										id = "results-performance-details"
										if (po == null) resultsPerformanceOverview = it
									},
									createMenuTextButton(
										caption = "Details",
										captionBinding = if (po != null) resource.getBinding("menu.results.details") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.localResults.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignV.VIEW_SPLIT_VERTICAL,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoPerformanceResults()
										}
									).also { if (po == null) resultsPerformanceDetails = it },
									cardContentSeparator,
									Label("Bufferbloat").apply {
										addClass("menu-sub-header")
										resultsBufferBloatLabel = this
										style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
										setPaddingLeft(10)
										// The router icon on this header is shifted up 2 px
										// through translateY.
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignR.ROUTER_NETWORK,
											size = 16,
											iconColor = defaultMenuSubHeaderColor
										).apply { translateY = -2.0 }
									},
									createMenuTextButton(
										caption = "Details",
										captionBinding = if (po != null) resource.getBinding("menu.results.details") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.localResults.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignV.VIEW_SPLIT_VERTICAL,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoBufferBloatResultsDetails()
										}
									).also { if (po == null) resultsBufferBloatDetails = it },
									cardContentSeparator,
									Label("Online").apply {
										addClass("menu-sub-header")
										resultsOnlineDataLabel = this
										style = "-fx-text-fill: $defaultMenuSubHeaderCSSTextFill;"
										setPaddingLeft(10)
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignW.WEB,
											size = 16,
											iconColor = defaultMenuSubHeaderColor
										)
									},
									createMenuTextButton(
										caption = "Result Analysis",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.analysis") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.results.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignG.GOOGLE_ANALYTICS,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoAnalysis()
										}
									).also { if (po == null) resultsOnlineDataAnalysis = it },
									createMenuTextButton(
										caption = "Public Statistics",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.publicStats") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.stats.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignC.CHART_LINE_STACKED,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoPublicStats()
										}
									).also { if (po == null) resultsOnlineDataPublicStats = it }
								)
								
							},
							onNodeCreated = { results = this; results.id = MENU_CONTAINER_RESULTS }
						)
						resultsIcon = icon2
						
						val (icon3, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignN.NETWORK_POS,
							caption = "Connection Info",
							onClick = poHandler,
							nodeSetup = { connectionInfo.isExpanded = !connectionInfo.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.connectionInfoTitle)
									}
								}
								listOf(
									createMenuTextButton(
										caption = "WiFi",
										captionBinding = if (po != null) resource.getBinding("menu.connectionInfo.wifi") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.wlaninfo.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignW.WIFI,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoWifiEnvironment()
										}
									).also { if (po == null) connectionInfoWifi = it },
									createMenuTextButton(
										caption = "Network",
										captionBinding = if (po != null) resource.getBinding("menu.connectionInfo.network") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.connectionInfo.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignN.NETWORK_OUTLINE,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoNetworkInformation()
										}
									).also { if (po == null) connectionInfoNetwork = it },
								)
							},
							onNodeCreated = { connectionInfo = this; connectionInfo.id = MENU_CONTAINER_CONNECTION_INFO }
						)
						
						
						// Stored like the other entry icons so the controller side can reach the
						// connection-info icon.
						connectionInfoIcon = icon3
						
						val (icon4, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignA.APPLICATION_OUTLINE,
							caption = "About the App",
							onClick = poHandler,
							nodeSetup = { appInfo.isExpanded = !appInfo.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.appInfoTitle)
									}
								}
								listOf(
									createMenuTextButton(
										caption = "App Description",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.description") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.speedtest.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignT.TAG_TEXT_OUTLINE,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoDescription()
										}
									).also { if (po == null) appInfoDescription = it },
									createMenuTextButton(
										caption = "Help",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.help") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.qa.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignH.HELP_CIRCLE_OUTLINE,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoHelp()
										}
									).also { if (po == null) appInfoHelp = it },
									createMenuTextButton(
										caption = "Version History",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.version") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.changelog.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignD.DELTA,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoVersionHistory()
										}
									).also { if (po == null) appInfoVersion = it },
									createMenuTextButton(
										"News",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.news") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.appInfo.news.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignM.MESSAGE_TEXT_OUTLINE,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoMessageHistory()
										}
									).also {
										// Tying managed to visible means the hidden News button
										// takes no layout space. Example: with isVisible false the
										// list lays out as if only four buttons were present, and
										// making it visible adds its row back.
										it.managedProperty().bind(it.visibleProperty())
										// Starts hidden in both the inline list and every pop-over
										// copy. Only a later change to isVisible reveals it, and
										// for the inline copy that goes through the appInfoNews
										// field.
										it.isVisible = false
										if (po == null) appInfoNews = it
									},
									createMenuTextButton(
										caption = "Open Source Libraries",
										captionBinding = if (po != null) resource.getBinding("menu.appInfo.openSource") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.license.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignO.OPEN_SOURCE_INITIATIVE,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoOpenSource()
										}
									).also { if (po == null) appInfoOpenSource = it }
								)
							},
							onNodeCreated = { appInfo = this; appInfo.id = MENU_CONTAINER_APP_INFO }
						)
						appInfoIcon = icon4
						
						val (icon5, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignI.INFORMATION_OUTLINE,
							caption = "About Acme",
							onClick = poHandler,
							nodeSetup = { about.isExpanded = !about.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.aboutTitle)
									}
								}
								listOf(
									createMenuTextButton(
										caption = "Acme UX Test",
										captionBinding = if (po != null) resource.getBinding("menu.about.dorlavo") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.about.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignA.APPLICATION,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoAbout()
										}
									).also { if (po == null) aboutDorlavo = it },
									createMenuTextButton(
										caption = "Finances",
										captionBinding = if (po != null) resource.getBinding("menu.about.finance") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.about.finance.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignF.FINANCE,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoAboutFinance()
										}
									).also { if (po == null) aboutFinance = it },
									createMenuTextButton(
										caption = "Privacy Policy",
										captionBinding = if (po != null) resource.getBinding("menu.about.privacyPolicy") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.about.dataProtection.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignI.INCOGNITO,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoAboutPrivacy()
										}
									).also { if (po == null) aboutPrivacyPolicy = it },
									createMenuTextButton(
										caption = "User Agreement",
										captionBinding = if (po != null) resource.getBinding("menu.about.userAgreement") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.about.userAgreement.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignF.FILE_DOCUMENT_OUTLINE,
											size = 16,
											iconColor = getFill()
										),
										onClick = {
											po?.hide()
											controller.gotoLicense()
										}
									).also { if (po == null) aboutUserAgreement = it }
								)
							},
							onNodeCreated = { about = this; about.id = MENU_CONTAINER_ABOUT }
						)
						aboutIcon = icon5
						
						val (icon6, _) = addMenuEntry(
							materialDesignIcon = MaterialDesignP.PEN,
							caption = "Feedback",
							onClick = poHandler,
							nodeSetup = { feedback.isExpanded = !feedback.isExpanded },
							popOver = { po ->
								po?.isDetachable?.let { detach ->
									if (detach) {
										po.titleProperty().unbind()
										po.titleProperty().bind(controller.feedbackTitle)
									}
								}
								listOf(
									createMenuTextButton(
										caption = "Feedback Acme UX Test",
										captionBinding = if (po != null) resource.getBinding("menu.feedback.app") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.troubleDorlavo.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignA.APPLICATION,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoFeedbackApp()
										}
									).also { if (po == null) feedbackApp = it },
									createMenuTextButton(
										caption = "Feedback Network Issues",
										captionBinding = if (po != null) resource.getBinding("menu.feedback.measurements") else null,
										captionTooltipBinding = if (po != null) resource.getBinding("menu.basic.hyperlink.troubleIsp.tooltip") else null,
										graphic = createMaterialIcon(
											materialDesignIcon = MaterialDesignS.SPEEDOMETER,
											size = 16,
											iconColor = getFill()
										),
										tailIcon = linkIcon(),
										onClick = {
											po?.hide()
											controller.gotoFeedbackProvider()
										}
									).also { if (po == null) feedbackMeasurements = it }
								)
							},
							onNodeCreated = { feedback = this; feedback.id = MENU_CONTAINER_FEEDBACK }
						)
						feedbackIcon = icon6

						// A spacer at least 5 px tall after the last entry, so the final
						// TitledPane does not end flush with the bottom of the scroll area.
						region {
							minHeight = 5.0
						}
					}.let { scroll.content = it }
				}
				
				
				// Settings sits outside the scroll pane and has no popOver builder. A click and
				// the node setup both call gotoSettings, so it acts as a direct action rather than
				// a collapsible group.
				val (icon7, menuEntry7) = addMenuEntry(
					materialDesignIcon = MaterialDesignC.COG_OUTLINE,
					caption = "Settings",
					onClick = { controller.gotoSettings() },
					nodeSetup = { controller.gotoSettings() },
					nodeSetupAfterAdd = { maxWidthProperty().bind(menuContainer.widthProperty().subtract(22)) }
				)
				settingsIcon = icon7
				// Casts the second element of the pair; a ClassCastException follows if
				// addMenuEntry returns anything but a Button for this entry.
				settings = menuEntry7 as Button
			}
				.also {
					// Stores the freshly built pane so later reads of root return this same
					// instance instead of rebuilding and reassigning the fields.
					shadowRoot = it
				}
		}

	/**
	 * Marks the component as initiated, then initializes the controller; this is the first access
	 * to the lazy controller if root has not been built yet.
	 */
	override fun init(param: Any?) {
		isInitiated = true
		controller.init()
	}
	
	override val initParam: Any? = null

	/**
	 * Ignores its parameter and returns the cached root, so repeated calls hand back the same
	 * Pane.
	 */
	override fun build(param: Any?): Pane = root
	override val buildParam: Any? = null

	override fun dispose() {}

	/**
	 * Dark themes get white icons and light themes get the theme's text colour. The colour is read
	 * when each icon is created, so icons already built keep it if the theme changes later.
	 */
	private fun getFill(): Color = if (!Theming.theme.isDark) Theming.colorText else Color.WHITE

	/**
	 * Creates a new 12 px open-in-new icon on each call, because a JavaFX node can have only one
	 * parent and every linked button needs its own tail icon.
	 */
	private fun linkIcon(): FontIcon = createMaterialIcon(
		materialDesignIcon = MaterialDesignO.OPEN_IN_NEW,
		size = 12,
		iconColor = getFill()
	)

}
