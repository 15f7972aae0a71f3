/*
 * Holds per-browser state: a random UUID id, a keyed item map, a page navigation stack and an
 * authentication context. Each constructed session registers itself in a static map shared by all
 * sessions, where getSession finds it by id until closeSession removes it.
 */
package org.lorbevel.blueprint.web;

import java.net.URI;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import org.lorbevel.blueprint.security.authentication.AuthContext;

/** 
 * A Web Session 
*/

public class Session {


	private UUID sessionID;
	
	private HashMap <String,Object> items;
	
	private Stack <URI> navhistory;
	
	private AuthContext authentication = null;
	
	/**
	 * Shared by every session and written on each construction, it is the only lookup from an id
	 * to its session.
	 */
	private static HashMap <UUID,Session> cache = new HashMap <UUID,Session>();
	
	public Session () {
		sessionID = UUID.randomUUID();
		cache.put(sessionID, this);
		items = new HashMap<String,Object>();
		navhistory = new Stack <URI>();
	}
	
	public void pushPage(URI a_uri) {
		navhistory.push(a_uri);
	}
	
	public URI popPage() {
		// Popping an empty history throws EmptyStackException.
		return navhistory.pop();
	}
	
	public void addItem (String a_key, Object a_item) {
		items.put(a_key, a_item);
	}
	
	public Object getItem (String a_key) {
		return items.get(a_key);
	}
	
	public Object removeItem (String a_key) {
		return items.remove(a_key);
	}
	
	public static Session getSession(UUID a_id) {
		return cache.get(a_id);
	}
	
	public static Session openSession(UUID a_id) {
		return new Session();
	}

	public void closeSession(Session a_session) {
		cache.remove(a_session.sessionID);
	}

	public UUID getID () {
		return sessionID;
	}

	public HashMap<String, Object> getItems() {
		return items;
	}

	public Stack<URI> getNavHistory() {
		return navhistory;
	}

	public AuthContext getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthContext authentication) {
		this.authentication = authentication;
	}

	
}
