package org.lorbevel.blueprint.base;

import java.util.Properties;

/**
 * Logger class that defines specification for all logger classes to be
 * used by the system
 *
 */
public abstract class Logger 
{
	/**
	 * Starts null, so a logger has no successor until setNext is called.
	 */
	protected Logger next = null;
	
	/**
	 * The base constructor ignores props; subclasses read their own settings from it.
	 */
	public Logger(Properties props) throws BluePrintException
	{
	}
	
	/**
	 * This class logs a message
	 * @param message - Message that need to be logged
	 */
	public abstract void log(String message);
	
	/**
	 * This class logs a message with type as debug. All logger is expected to
	 * support debug flag which is only enabled during the development
	 * @param message - Message that need to be logged
	 */
	public abstract void debug(String message);
	
	/**
	 * This class logs a message signifying an error.
	 * @param message - Message that need to be logged
	 */
	public abstract void error(String message);
	
	/**
	 * This class logs a message with a tag
	 * This is added so that one can seperate different type of messages such as
	 * Security, Data Access etc in using the tag
	 * @param message - Message that need to be logged
	 */
	public abstract void logWithTag(String tag, String message);

	public Logger getNext() {
		return next;
	}

	public void setNext(Logger next) {
		// Passing null clears the link to the next logger.
		this.next = next;
	}
}
