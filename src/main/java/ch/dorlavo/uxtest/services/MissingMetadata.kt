package ch.dorlavo.uxtest.services

/** An exception that is thrown when the file is a zip file,
 * but there is no valid [ExportMetadata] object detected inside it. */
class MissingMetadata(msg: String): Exception(msg)
