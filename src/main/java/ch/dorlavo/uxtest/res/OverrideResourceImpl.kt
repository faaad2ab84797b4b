/*
 * Resource over the file fileName under path, fixed to the root locale.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.SimpleBaseResource
import java.util.Locale

class OverrideResourceImpl(path: String, fileName: String) : SimpleBaseResource(path, fileName, Locale.ROOT, false) {
}
