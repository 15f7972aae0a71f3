/*
 * Renders the jobs page. It loads an HTML template once, stops a job if the query string asks for
 * it, then fills the template's {list} placeholder with one table row per job. Finally it sets the
 * response bytes and code on the web context.
 */
package org.lorbevel.blueprint.monitor;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.job.Job;
import org.lorbevel.blueprint.job.JobClient;
import org.lorbevel.blueprint.web.WebContext;

public class MonitorJobsService  extends Service {
	
	/**
	 * The template is read on the first request and kept for all later ones; a failed read caches
	 * a 404 page, so later requests keep returning 404 without retrying.
	 */
	private String fileCache = null;	
	private int respCode;
	private final String LOCATION = "BPpages"; 
	private final String FILENAME = "MonitorJobs.html"; 
	
	

	public MonitorJobsService(Container a_owner) {
		super("AppJobs", a_owner);		
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		WebContext c = (WebContext)a_request.getContext(OPTYPE.WEB);
		if(c != null)
		{	
			if(fileCache == null)	{	
				try
				{
					fileCache = new FileClient(this).readTextFile(LOCATION, FILENAME,null);
					respCode = 200;
				}
				catch(Exception e) 
				{
					fileCache = "<html><h1>404 - Page not found</h1></html>";
					respCode = 404;
				}						
			}	
			//read the address bar parameters
			String action = c.getParameters().get("action");
			JobClient jc = new JobClient(this);
			if(action != null && action.equals("stop"))
			{
				// The stop action looks up the id parameter among the current jobs; an unknown or
				// missing id does nothing.
				Job job = jc.getAllJobsStatus().get(c.getParameters().get("id"));
				if(job != null)
					jc.stopJob(job, null);
			}						
			HashMap<String, Job> jobs = jc.getAllJobsStatus();
			String listTxt = "";
			for(Job j : jobs.values())
			{
				// Each row ends with a Stop link that calls this page again with action=stop and
				// the job's BPID as id.
				listTxt += "<tr><td>" + j.getStatus().name + "</td>" +
							"<td>" + j.getStatus().currentState + "</td>" + 
							"<td>" + j.getStatus().lastState + "</td>" +
							"<td>" + j.getStatus().message + "</td>" +
							"<td>" + j.getStatus().pct + "</td>" +
							"<td>" + j.getStatus().lastRun + "</td>" +
							"<td>" + j.getStatus().lastError + "</td>" +
							"<td>" + j.getStatus().nextRun + "</td>" +
							"<td>" + j.getStatus().runCount + "</td>" +
							"<td>" + j.getStatus().errorCount + "</td>" +
							"<td><div class=\"btn-group-sm\"><a href=\"Jobs?action=stop&id=" +  j.getBPID() + "\" class=\"btn btn-info\" role=\"button\">Stop</a>\n</div>" + "</td>" +
							"</tr>\n";
				
			}					
			String finalTxt = fileCache.replace("{list}", listTxt);
			c.responseCode = respCode;
			c.response = finalTxt.getBytes();		
		}
		else
		{
			Container.getLogger().error("Missing Context for PAGE webService " + subType);
		}
		
	}

}
