// mraid
