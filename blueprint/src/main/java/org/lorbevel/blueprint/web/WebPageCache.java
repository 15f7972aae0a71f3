package org.lorbevel.blueprint.web;

import java.util.concurrent.ConcurrentHashMap;

/** 
 * Thread Safe (hopefully) Cache of web pages that have been accessed. 
*/

public class WebPageCache {

	private ConcurrentHashMap <String,String> pageCache = new ConcurrentHashMap <String,String>();
	
	
	public synchronized boolean isCached(String a_path) {
		return pageCache.containsKey(a_path);
	}
	
	/**
	 * Returns null when the path was never cached.
	 */
	public synchronized String getCachedPage(String a_path) {
		return pageCache.get(a_path);
	}
	
	/**
	 * A later call for the same path replaces the stored page.
	 */
	public synchronized void cachePage(String a_path, String a_page) {
		pageCache.put(a_path , a_page);
	}
	
}
