package org.lorbevel.blueprint.data;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

/**
 * Data Container represents a set of data objects that this Service manages as part of this container.
 */
public class DataContainer extends Container {

	public DataContainer(int a_numOfOperators)
	{
		super(OPTYPE.DATA, a_numOfOperators);
	}
	
	public DataContainer(String a_domain, int a_numOperators)
	{
		// a_domain goes in the slot where APIContainer passes its service_version string.
		super(OPTYPE.DATA, a_domain, a_numOperators);
	}


}
