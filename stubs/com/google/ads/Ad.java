// Stand-in for Google AdMob's Ad (not served by any registry): only the type that AdListener
// passes back. No ad is ever loaded.
package com.google.ads;

public interface Ad {
}
