// Stand-in for an AdMob SDK 6.x internal (com.google.ads.c): a mediation config, named only as a type (unnamed.AdLoadRunnable).
package com.google.ads;

public class c {
}
