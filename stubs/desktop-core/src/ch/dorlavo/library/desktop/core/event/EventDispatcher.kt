// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.event), written from its callers in this program.
package ch.dorlavo.library.desktop.core.event

/** A receiver of dispatched events; the program only passes it on to the key-event dispatcher. */
interface EventDispatcher
