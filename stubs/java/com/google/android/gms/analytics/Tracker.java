/*
 * Stand-in for play-services-analytics' Tracker, which no package registry serves (stubs/, see README).
 */
package com.google.android.gms.analytics;

public class Tracker {
}
