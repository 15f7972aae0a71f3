package org.lorbevel.blueprint.monitor;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.web.WebPageWrapperService;

/**
 * Home page of the monitor: MonitorHome.html from the BPpages location
 */
public class MonitorHomeService extends WebPageWrapperService {

	public MonitorHomeService(Container a_owner) {
		// Page served is MonitorHome.html from the BPpages location.
		super(a_owner, "", "BPpages", "MonitorHome.html");
	}

}
