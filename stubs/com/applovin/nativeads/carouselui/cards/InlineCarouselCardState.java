/*
 * Stand-in for the AppLovin SDK (the ad network is not part of this repository): a network with
 * an ad ready, served by the local stub server (stubs/stubserver).
 */
package com.applovin.nativeads.carouselui.cards;

public class InlineCarouselCardState {
}
