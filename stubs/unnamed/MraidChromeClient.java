// Stand-in for a piece of the Plus1 ad SDK: the WebChromeClient of MraidView (VideoCompletionListener and VideoErrorListener name it as their host).
package unnamed;

import android.webkit.WebChromeClient;

public class MraidChromeClient extends WebChromeClient {
}
