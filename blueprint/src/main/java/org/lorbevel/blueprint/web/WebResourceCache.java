/*
 * Keeps resources across requests as a MIME type plus bytes, keyed by path. ResourceCacheItem is
 * an inner class, so new items are made through getNewItem on a cache instance.
 */
package org.lorbevel.blueprint.web;

import java.util.concurrent.ConcurrentHashMap;

public class WebResourceCache {
  public class ResourceCacheItem {
    public String mime;
    public byte[] cache = null;
  }
  
  private  ConcurrentHashMap<String, ResourceCacheItem> resourceCache = new ConcurrentHashMap<String, ResourceCacheItem>();

  public synchronized boolean isCached(String a_path) {
    return resourceCache.containsKey(a_path);
  }
  
  public synchronized ResourceCacheItem getCachedResource(String a_path) {
    return resourceCache.get(a_path);
  }
  
  public synchronized void cacheResource(String a_path, ResourceCacheItem a_res) {
    resourceCache.put(a_path, a_res);
  }
  
  public ResourceCacheItem getNewItem() {
    return new ResourceCacheItem();
  }
}
