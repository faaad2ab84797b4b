/*
 * Lists the connection kinds and maps an exact, case-sensitive constant name back to its value,
 * giving null for null, empty or unknown names.
 */
package ch.dorlavo.performanceapplet.fx.util;

/**
 * This enum defines the various connection types
 *
 */
public enum ConnectionType
{
    DEFAULT,
    WIFI,
    SAT,
    SAT_WIFI,
    MOBILE;

    public static ConnectionType fromName(String name)
    {
        if (name == null || name.isEmpty())
        {
            return null;
        }

        for (ConnectionType ct : ConnectionType.values())
        {
            if(ct.name().equals(name))
            {
                return ct;
            }
        }

        // Unlike valueOf, an unknown name returns null instead of throwing, so callers must check
        // for null.
        return null;
    }
}
