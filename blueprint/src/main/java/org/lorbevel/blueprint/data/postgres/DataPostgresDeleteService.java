/*
 * Service registered as DeleteObject that removes the row of one data object by its PBID. It takes
 * the first value of the request's data context objects, requires it to share the container's
 * domain, borrows a pooled connection from the owner for one prepared DELETE and returns it in the
 * finally block.
 */
package org.lorbevel.blueprint.data.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;

public class DataPostgresDeleteService extends Service {

	public DataPostgresDeleteService(Container a_owner) {
		super("DeleteObject", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataContainerPostgres dcp = ( DataContainerPostgres )  owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		DataObject dobj = dc.objects.isEmpty() ? null : (DataObject) dc.objects.values().toArray()[0];
		if(dobj != null && dobj.getDomain().equals(dcp.getDomain())) {
			String sql = "DELETE FROM ";
			sql = sql + dobj.getDomain() + "." + dobj.getName();
			// Example: shop.Item gives DELETE FROM shop.Item WHERE PBID = ? ; the affected row
			// count is not checked, so an id with no row completes without error.
			sql = sql + " WHERE PBID = ? ";
			Connection c = null;
			PreparedStatement stmnt = null;
			try {
				c =	dcp.getConnection();
				stmnt = c.prepareStatement(sql);
				stmnt.setString(1,dobj.getBPID());
				stmnt.execute();
				
				String msg = "Deleted Data Object " + dobj.getName() + " with PBID " + dobj.getBPID()+ " Using SQL Text " + sql ;
				Container.getLogger().debug(msg);
			} catch (Exception e) {
				String msg = "Failed to Delete Data Object " + dobj.getName() + " with PBID " + dobj.getBPID()+ " Using SQL Text " + sql + " Exception " + e.getMessage() ;
				Container.getLogger().error(msg);
				// Any failure, including a failed borrow from an empty pool, is rewrapped into
				// BluePrintException carrying the SQL text.
				throw new BluePrintException(msg);	
			}
			finally {
				// closing the statement closes its result set
				if(stmnt != null)
					stmnt.close();
				if(c!= null)
					dcp.freeConnection(c);
			}
		}
		else
			throw new BluePrintException(this  , "No object or object not of domain " + owner.getDomain()  );

	}


}
