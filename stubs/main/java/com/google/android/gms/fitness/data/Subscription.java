// Stand-in for play-services-fitness' Subscription, which no registry here serves; the plugin only
// declares a list of it (see README).
package com.google.android.gms.fitness.data;

/**
 * Empty here, unlike the library class, which exposes getDataType().
 */
public class Subscription {
}
