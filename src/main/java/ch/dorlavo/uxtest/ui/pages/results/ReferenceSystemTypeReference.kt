package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.model.ReferenceSystem
import tools.jackson.core.type.TypeReference

/** Jackson type token used to decode [ReferenceSystem] JSON blobs. */
internal class ReferenceSystemTypeReference : TypeReference<ReferenceSystem>()
