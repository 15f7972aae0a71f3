/*
 * Web container named monitor that serves the monitor home page and a jobs page that lists jobs
 * and can stop them.
 */
package org.lorbevel.blueprint.monitor;

import com.sun.net.httpserver.HttpServer;

import org.lorbevel.blueprint.web.WebContainer;

public class MonitorContainer extends WebContainer {

	public MonitorContainer(int a_numOperators, HttpServer a_server) {
		super("monitor", a_numOperators, a_server);
		this.addService(new MonitorHomeService(this));
		this.addService(new MonitorJobsService(this));
	}

}
