package ch.dorlavo.uxtest.services

/** An exception that is thrown when the file is an zip file,
 * but is not detected as a valid database. */
class InvalidDatabase(msg: String): Exception(msg)
