package ch.dorlavo.uxtest.services

/** An exception that is thrown when the user tries to import
 * an invalid file into the database (.json or .db). */
class InvalidFile(msg: String): Exception(msg)
