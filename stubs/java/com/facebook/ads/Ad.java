/*
 * Stand-in for the Audience Network ad SDK (com.facebook.ads), with only the members this app calls.
 * The real SDK runs its ad code from a dex file that only an Android device loads and talks only
 * to the ad service, so it is not used here. Not a copy of the SDK.
 */
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();
}
