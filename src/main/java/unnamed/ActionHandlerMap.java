/*
 * Fills a raw HashMap, at construction, with ten path keys such as "/click" mapped to handler
 * objects; looking up an unknown path returns null.
 */
package unnamed;

import java.util.HashMap;

public final class ActionHandlerMap extends HashMap
{
	public ActionHandlerMap()
	{
		put("/open", new com.google.ads.x());
		put("/canOpenURLs", new com.google.ads.o());
		put("/close", new com.google.ads.q());
		put("/evalInOpener", new com.google.ads.r());
		put("/log", new com.google.ads.w());
		put("/click", new com.google.ads.p());
		put("/httpTrack", new com.google.ads.s());
		put("/touch", new com.google.ads.y());
		put("/video", new com.google.ads.z());
		put("/plusOne", new com.google.ads.ag());
	}
}
