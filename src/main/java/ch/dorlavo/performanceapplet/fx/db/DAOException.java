package ch.dorlavo.performanceapplet.fx.db;

/**
 * Checked exception for a failed database access in the DAO layer.
 */
public class DAOException extends Exception {

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
