/*
 * Serves named resources over HTTP. doWork takes the resource name from the web context and looks
 * it up in an in-memory cache. On a miss, it reads the whole mapped file, guesses its MIME type
 * and caches the result. A name must be registered with addResourceMap before it is requested,
 * because unmapped names get a 404 and are never cached. The answer is written straight to the
 * exchange held by the context.
 */
package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/** 
 * Web Resource Manager Implementation
 * Answers /domain/resource/name with the bytes of the file mapped to the name.
 *
*/

public class WebResourceMainService extends Service {

	/**
	 * Maps a resource name to a file path; remapping a name that is already cached changes
	 * nothing, because the cache is checked first.
	 */
	private HashMap<String, String> resourceMap = new HashMap<String, String>();

	private WebResourceCache resourceCache = new WebResourceCache();

	public WebResourceMainService(Container a_owner) {
		super("MainResource",a_owner);
	}

	/**
	 * Maps a resource name to the path of its file
	 * @param a_name - name of the resource below /resource/
	 * @param a_path - path of the file
	 */
	public void addResourceMap(String a_name, String a_path) {
		resourceMap.put(a_name, a_path);
	}

	public void doWork(Request a_request) throws Exception {

		WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);

		String name = c.getResourceString("resource");

		WebResourceCache.ResourceCacheItem item = resourceCache.getCachedResource(name);

		if (item == null && resourceMap.containsKey(name)) {
			try {
				item = resourceCache.getNewItem();
				item.cache = Files.readAllBytes(Path.of(resourceMap.get(name)));
				// The type is guessed from the resource name, not the file path, so a name such as
				// logo.png gives image/png whatever the file is called; an unknown extension falls
				// back to octet-stream.
				item.mime = URLConnection.guessContentTypeFromName(name);
				if (item.mime == null)
					item.mime = "application/octet-stream";
				resourceCache.cacheResource(name, item);
			} catch (IOException e) {
				// A read failure ends the same way as an unknown name: the client gets the 404
				// page.
				item = null;
				Container.getLogger().error("Resource " + name + " could not be read from " + resourceMap.get(name) + " " + e.getMessage());
			}
		}

		if (item != null) {
			c.responseCode = 200;
			c.responseMime = item.mime;
			c.response = item.cache;
		} else {
			c.responseCode = 404;
			c.responseMime = "text/html";
			c.response = "<html><h1>404 - Resource not found</h1></html>".getBytes();
			Container.getLogger().error("Resource not found for " + name);
		}

		Headers responseHeaders = c.exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", c.responseMime);

		try {
		// A length of 0 makes the HTTP server send the body in chunks, so the byte count need not
		// be known before writing.
		c.exchange.sendResponseHeaders(c.responseCode, 0);

		c.exchange.getResponseBody().write(c.response);

		c.exchange.getResponseBody().flush();
		c.exchange.getResponseBody().close();
		} catch (IOException e) {
			Container.getLogger().error("Error sending Resource response " + e.getLocalizedMessage());
			c.exchange.close();
			throw e;
		}
	}

}
