// Plain stand-in for the maker's ads library (ad services are not rebuilt): the base of a
// mediation custom event.
package com.gi.adslibrary.mediation;

public abstract class BasicMediationEvent {
	public abstract boolean cleanAds();

	public abstract String getPublisher();
}
