/*
 * Prints log lines whose tag is in a configured set to standard output, then passes every message,
 * printed or not, to the next logger in the chain. The set is fixed when the logger is built. Each
 * of the four log methods prints under its own tag and forwards the same call onward.
 */
package org.lorbevel.blueprint.logger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Logger;

/**
 * Logger that prints the messages of the tags in logger.print.tags to standard output
 */
public class SimplePrintLogger extends Logger {

	private HashSet<String> tags;

	public SimplePrintLogger(Properties props) throws BluePrintException {

		super(props);

		String defString = props.getProperty("logger.print.tags","ALL");
		// ALL is widened in place, so ALL,READINGS becomes INFO,DEBUG,ERROR,READINGS; tags are not
		// trimmed, so a space after a comma becomes part of the tag.
		defString = defString.replace("ALL", "INFO,DEBUG,ERROR");

		tags = new HashSet<String>(Arrays.asList(defString.split(",")));
	}

	private void print(String tag, String message) {
		if(tags.contains(tag))
			System.out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + tag + "] " + message);
	}

	@Override
	public void log(String message) {
		print("INFO", message);
		if(next != null)
			next.log(message);
	}

	@Override
	public void debug(String message) {
		print("DEBUG", message);
		if(next != null)
			next.debug(message);
	}

	@Override
	public void error(String message) {
		print("ERROR", message);
		if(next != null)
			next.error(message);
	}

	@Override
	public void logWithTag(String tag, String message) {
		print(tag, message);
		if(next != null)
			next.logWithTag(tag, message);
	}
}
