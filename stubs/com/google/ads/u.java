// Stand-in for an AdMob SDK 6.x internal (com.google.ads.u): a handler of ad-server messages, named only as a value of unnamed.LoadHandlerMap.
package com.google.ads;

public class u {
}
