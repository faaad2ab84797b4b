/*
 * Gives Jackson a reusable type token for reading FilterParameters values.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import tools.jackson.core.type.TypeReference

/**
 * Subclassing is required because Jackson reads the type argument from the superclass.
 */
class FilterParametersTypeReference : TypeReference<FilterParameters>()
