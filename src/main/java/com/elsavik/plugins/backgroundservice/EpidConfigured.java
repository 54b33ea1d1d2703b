/*
 * Pairs an epid value with the array of eids grouped under it.
 */
package com.elsavik.plugins.backgroundservice;

class EpidConfigured {

	int epid;
	int[] eids;
}
