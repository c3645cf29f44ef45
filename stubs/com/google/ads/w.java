// Stand-in for an AdMob SDK 6.x internal (com.google.ads.w): a handler of ad-server messages, named only as a value of unnamed.ActionHandlerMap.
package com.google.ads;

public class w {
}
