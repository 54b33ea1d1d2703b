/*
 * Pairs a dpid value with the array of PID codes grouped under it.
 */
package com.elsavik.plugins.backgroundservice;

class DpidConfigured {

	int dpid;
	int[] pids;
}
