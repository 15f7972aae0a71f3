/*
 * Gives callers blocking create, fetch, update, delete and fetch-many calls on data objects
 * through a caller Service. Each call puts the object in a DataContext keyed by its BPID and sends
 * a DataRequest to the DATA container of the object's domain. It then waits on the service's
 * response for that request ID and rethrows any fault. Results are read back from the same
 * context, so whatever the handling service left there is returned.
 */
package org.lorbevel.blueprint.data;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/**
 * This class that represents the interface to DataService.
 * It provides programmers with easy access to the data service
 *
 */
public class DataClient {
	
	private Service service;
	
	public DataClient(Service a_service)
	{
		service = a_service;
	}

	public void CreateDataObject(DataObject a_obj, DataContext o_dc) throws Exception
	{
		// A null context is replaced by a fresh one, so results put into it are not visible to the
		// caller here.
		if(o_dc == null)
			o_dc = new DataContext();
		o_dc.objects.put(a_obj.getBPID(), a_obj);
		DataRequest dr = new DataRequest(a_obj.getDomain(), "CreateObject", service);
		dr.addContext(o_dc);
		dr.setPbid(a_obj.getBPID());
		service.request(dr);
		// This wait ends because Operator calls done on the request's calling service, which is
		// this service, whether the work succeeded or faulted.
		service.response(dr.getID());
		if(dr.getStatus() == Request.Status.FAULT)
			throw dr.getFaultException();
	}
	
	public DataObject FetchDataObject(DataObject a_obj, DataContext o_dc) throws Exception
	{
		if(o_dc == null)
			o_dc = new DataContext();
		o_dc.objects.put(a_obj.getBPID(), a_obj);
		DataRequest dr = new DataRequest(a_obj.getDomain(), "FetchObject", service);
		dr.addContext(o_dc);
		dr.setPbid(a_obj.getBPID());
		service.request(dr);
		service.response(dr.getID());
		if(dr.getStatus() == Request.Status.FAULT)
			throw dr.getFaultException();
		// Returns whatever object the data service left under this BPID, which may be a different
		// instance from a_obj.
		return o_dc.objects.get(a_obj.getBPID());
	}
	
	public DataObject UpdateDataObject(DataObject a_obj, DataContext o_dc) throws Exception
	{
		if(o_dc == null)
			o_dc = new DataContext();
		o_dc.objects.put(a_obj.getBPID(), a_obj);
		DataRequest dr = new DataRequest(a_obj.getDomain(), "UpdateObject", service);
		dr.addContext(o_dc);
		dr.setPbid(a_obj.getBPID());
		service.request(dr);
		service.response(dr.getID());
		if(dr.getStatus() == Request.Status.FAULT)
			throw dr.getFaultException();
		return o_dc.objects.get(a_obj.getBPID());
	}
	
	public DataObject DeleteDataObject(DataObject a_obj, DataContext o_dc) throws Exception
	{
		if(o_dc == null)
			o_dc = new DataContext();
		o_dc.objects.put(a_obj.getBPID(), a_obj);
		DataRequest dr = new DataRequest(a_obj.getDomain(), "DeleteObject", service);
		dr.addContext(o_dc);
		dr.setPbid(a_obj.getBPID());
		service.request(dr);
		service.response(dr.getID());
		if(dr.getStatus() == Request.Status.FAULT)
			throw dr.getFaultException();
		return o_dc.objects.get(a_obj.getBPID());
	}
	
	public ArrayList<DataObject> FetchManyDataObjects(DataObject classobj, DataContext o_dc) throws Exception
	{
		if(o_dc == null)
			o_dc = new DataContext();
		// No BPID is set here: the class object only tells the service which class to list.
		DataRequest dr = new DataRequest(classobj.getDomain(), "FetchMany", service);
		dr.addContext(o_dc);
		dr.setClassObj(classobj);
		service.request(dr);
		service.response(dr.getID());
		if(dr.getStatus() == Request.Status.FAULT)
			throw dr.getFaultException();
		// The list is read under the class name and is null if the service stored none.
		return o_dc.objectLists.get(classobj.getName());
	}


}
