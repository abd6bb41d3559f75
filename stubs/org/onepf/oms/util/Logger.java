// Stand-in for the OpenIAB store: its log switch.
package org.onepf.oms.util;

public class Logger
{
	/** The stand-in writes no log of its own, so there is nothing to switch. */
	public static void setLoggable(boolean loggable)
	{
	}
}
