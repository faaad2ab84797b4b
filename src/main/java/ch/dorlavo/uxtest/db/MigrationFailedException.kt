/*
 * An exception that carries only a message, signalling that a database migration failed.
 */
package ch.dorlavo.uxtest.db

class MigrationFailedException(msg: String) : Exception(msg)
