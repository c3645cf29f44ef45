/*
 * Fills a raw HashMap, at construction, with three path keys mapped to handler objects; an unknown
 * path looks up null.
 */
package unnamed;

import java.util.HashMap;

public final class LoadHandlerMap extends HashMap
{
	public LoadHandlerMap()
	{
		put("/invalidRequest", new com.google.ads.t());
		put("/loadAdURL", new com.google.ads.u());
		put("/loadSdkConstants", new com.google.ads.v());
	}
}
