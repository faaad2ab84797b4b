/*
 * Shared CSS pseudo-classes that mark a list cell as holding the first, last or a middle entry.
 */
package ch.dorlavo.uxtest.fx

import javafx.css.PseudoClass

object ComboBoxListCellPseudoClasses {

    val FIRST: PseudoClass = PseudoClass.getPseudoClass("first")

    val IN_BETWEEN: PseudoClass = PseudoClass.getPseudoClass("in-between")

    val LAST: PseudoClass = PseudoClass.getPseudoClass("last")

}
