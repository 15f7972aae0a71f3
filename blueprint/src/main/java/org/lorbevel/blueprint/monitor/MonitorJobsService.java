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
			String action = (String)c.getParameters().get("action");
			JobClient jc = new JobClient(this);
			if(action != null && action.equals("stop"))
			{
				Job job = jc.getAllJobsStatus().get(c.getParameters().get("id"));
				if(job != null)
					jc.stopJob(job, null);
			}						
			HashMap<String, Job> jobs = jc.getAllJobsStatus();
			String listTxt = "";
			for(Job j : jobs.values())
			{
				listTxt += "<tr><td>" + j.getStaus().name + "</td>" +
							"<td>" + j.getStaus().currentState + "</td>" + 
							"<td>" + j.getStaus().lastState + "</td>" +
							"<td>" + j.getStaus().message + "</td>" +
							"<td>" + j.getStaus().pct + "</td>" +
							"<td>" + j.getStaus().lastRun + "</td>" +
							"<td>" + j.getStaus().lastError + "</td>" +
							"<td>" + j.getStaus().nextRun + "</td>" +
							"<td>" + j.getStaus().runCount + "</td>" +
							"<td>" + j.getStaus().errotCount + "</td>" +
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
