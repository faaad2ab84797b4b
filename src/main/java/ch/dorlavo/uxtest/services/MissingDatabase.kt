package ch.dorlavo.uxtest.services

/** An exception that is thrown when the file is a zip file,
 * but there is no valid database that can be extracted from it.
 */
class MissingDatabase(msg: String): Exception(msg)
