// Stand-in for a piece of the Plus1 ad SDK: the marker type of MraidWebViewClient's public constructor (callers pass null).
package unnamed;

public final class AccessTag {
}
