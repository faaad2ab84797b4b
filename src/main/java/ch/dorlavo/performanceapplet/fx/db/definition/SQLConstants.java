package ch.dorlavo.performanceapplet.fx.db.definition;

/**
 * Class holding the constants used for the definition of SQL queries
 */
public final class SQLConstants {

	////////////////////
	// Comment lines
	////////////////////
	
	// A possible comment line denotion for SQL files
	/**
	 * {@value}
	 */
	public static final String SQL_COMMENT_LINE = "--";
	

	////////////////////
	// Joins
	////////////////////
	
	// Joins
	/**
	 * {@value}
	 */
	public static final String SQL_NOT = "NOT ";
	/**
	 * {@value}
	 */
	public static final String SQL_AND = " AND ";
	/**
	 * {@value}
	 */
	public static final String SQL_OR = " OR ";

	
	////////////////////
	// Operators
	////////////////////
	
	// Operators
	/**
	 * {@value}
	 */
	public static final String SQL_EQUAL = "=";
	/**
	 * {@value}
	 */
	public static final String SQL_NOT_EQUAL = "!=";
	/**
	 * {@value}
	 */
	public static final String SQL_EQUAL_QM = "=?";
	/**
	 * {@value}
	 */
	public static final String SQL_NOT_EQUAL_QM = "!=?";
	
	
	////////////////////
	// Order and limitation
	////////////////////
	
	// Order
	/**
	 * {@value}
	 */
	public static final String SQL_ASC = " ASC";
	/**
	 * {@value}
	 */
	public static final String SQL_DESC = " DESC";
	// Limitation
	/**
	 * {@value}
	 */
	public static final String SQL_LIMIT = " LIMIT ";
	
	
	/**
	 * Spacing is part of each constant. AND, OR, ASC, DESC and LIMIT bring their own surrounding
	 * spaces and NOT a trailing one, so they can be appended directly; the comparison operators
	 * bring none.
	 */
	private SQLConstants() {
		/* defines constants only - you can not instantiate this class. */
	}

}
