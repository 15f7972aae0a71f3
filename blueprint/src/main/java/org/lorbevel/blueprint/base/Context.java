package org.lorbevel.blueprint.base;

/**
 * Context is a state data associated with the request. This class provides the base
 * class for all request contexts in the system
 *
 */
public class Context {
	
	private OPTYPE type; // Type of request
	
	public Context(OPTYPE _type)
	{
		// The type has no setter, so it is fixed once constructed.
		type = _type;
	}

	
	/**
	 * Gets the type of this context
	 * @return - type of the context
	 */
	public OPTYPE getType() {
		return type;
	}

}
