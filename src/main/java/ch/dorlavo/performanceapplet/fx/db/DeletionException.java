package ch.dorlavo.performanceapplet.fx.db;

/**
 * Exception indicating an error during deletion,
 * specifically when only some operations succeed (partial failure).
 */
public class DeletionException extends DAOException {

	private final int deletedCount;  // Number successfully deleted
	private final int attemptedCount; // Total IDs attempted

	public DeletionException(String message, int deletedCount, int attemptedCount) {
		super(message);
		this.deletedCount = deletedCount;
		this.attemptedCount = attemptedCount;
	}

	public DeletionException(String message, Throwable cause, int deletedCount, int attemptedCount) {
		super(message, cause);
		this.deletedCount = deletedCount;
		this.attemptedCount = attemptedCount;
	}

	public int getDeletedCount() {
		return deletedCount;
	}

	public int getAttemptedCount() {
		return attemptedCount;
	}

	/**
	 * Both ends are excluded: 3 of 5 deleted is a partial failure, but 0 of 5 or 5 of 5 is not.
	 */
	public boolean isPartialFailure() {
		return deletedCount > 0 && deletedCount < attemptedCount;
	}
}
