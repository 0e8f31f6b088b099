/*
 * Keys under which MyApp caches its analytics trackers.
 */
package com.belteria.qifteli.google;

public enum TrackerName {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER
}
