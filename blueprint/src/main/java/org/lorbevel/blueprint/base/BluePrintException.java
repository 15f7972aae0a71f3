/*
 * Builds exception messages with a fixed prefix and also sends each message to the container
 * logger's error output when a logger is set.
 */
package org.lorbevel.blueprint.base;

/**
 * This represents exception thrown by BluePrint
 *
 */
public class BluePrintException extends Exception {
	
	public BluePrintException(Service a_service, String a_message)
	{
		// The prefix names the owning container's type and domain and the service sub-type, so
		// a_service and its owner must be non-null.
		super("Exception: Container = " + a_service.owner.getType() + "[" + a_service.owner.getDomain() + "]" + " Service = " + a_service.subType + ": " + a_message);
		// The logger may still be null, because Container.setLogger can leave it unset when no
		// logger properties exist.
		if(Container.getLogger() != null)
			Container.getLogger().error("Exception: Container = " + a_service.owner.getType() + "[" + a_service.owner.getDomain() + "]" + " Service = " + a_service.subType + ": " + a_message);

	}
	
	public BluePrintException(String a_message)
	{
		super("Exception: BluePrint : " + a_message);
		if(Container.getLogger() != null)
			Container.getLogger().error("Exception: BluePrint : " + a_message);

	}


}
