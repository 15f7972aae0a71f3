/*
 * Service bound to the name "JobBackground" and its owning container. JobContainer keeps it in a
 * field, registers it, and returns it from getBackgroundService.
 */
package org.lorbevel.blueprint.job;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class JobBackgroundService extends Service {

	public JobBackgroundService(Container a_owner) {
		super("JobBackground", a_owner);
		
	}

	@Override
	public void doWork(Request _request) throws Exception {
		
		

	}

}
