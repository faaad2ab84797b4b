package ch.dorlavo.performanceapplet.fx.ui.utils;

/**
 * Server toggle definition.
 *
 */
public enum ServerToggle
{
	/**
	 * Default toggle
	 */
	DEFAULT,

	/**
	 * IPv4 toggle
	 */
	IPv4,

	/**
	 * IPv6 toggle
	 */
	IPv6,

	/**
	 * Dual stack toggle
	 */
	DUAL,

	/**
	 * Special firewall toggle
	 */
	FIREWALL,

	/**
	 * Special toggle
	 */
	SPECIAL,

	/**
	 * All servers, irrespective of toggle
	 */
	ALL;

	/**
	 * Matches the exact, case-sensitive constant name; an unknown name returns defaultToggle. A
	 * null name throws NullPointerException, which is not caught.
	 */
	public static ServerToggle safeValueOf(
			final String servToggle,
			final ServerToggle defaultToggle)
	{
		try
		{
			return valueOf(servToggle);
		}
		catch (IllegalArgumentException iae)
		{
			return defaultToggle;
		}
	}
}
