/*
 * Holds one public static int, mraid, which is not final and so can be reassigned at run time.
 */
package unnamed;

public final class RawIds
{
	public static int mraid = 0x7f050000;
}
