/*
 * Writes timestamped log lines to files chosen per tag, then hands each message on to the next
 * logger, if there is one. The constructor expands the tag list, with ALL meaning INFO, DEBUG and
 * ERROR, and maps each tag to its own file or to one shared default file. Each write method looks
 * up its tag's writer, appends and flushes, and reports a failed write to the next logger rather
 * than throwing.
 */
package org.lorbevel.blueprint.logger;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Logger;

public class SimpleFileLogger extends Logger {

	private HashMap<String, FileWriter> tags;	
    
	
	public SimpleFileLogger(Properties props) throws BluePrintException {
		
		super(props);
		
		String defString = props.getProperty("logger.file.tags","ALL");
		// Expands ALL in place, so "ALL,AUDIT" becomes "INFO,DEBUG,ERROR,AUDIT".
		defString = defString.replace("ALL", "INFO,DEBUG,ERROR");
		
		tags = new HashMap<String, FileWriter>();
		
		String filename = props.getProperty("logger.file.default.loc");
		filename = filename.replace("{TS}",new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		FileWriter defFile;
		try {
			// The true flag opens the writer in append mode, so an existing file with the same
			// name is extended, not truncated.
			defFile = new FileWriter(filename, true);
		} catch (IOException e) {
			throw new BluePrintException("Cannot create log file with filename " + filename + " due to exception " + e.getMessage());
		}
		
		for(String tag : defString.split(","))
			addFileForTag(props, defFile, tag);
		
		// every tag may have its own file
		if(!tags.containsValue(defFile))
			try { defFile.close(); } catch (IOException e) { }
					
	}
	
	/**
	 * Uses the tag's own .loc property when present and opens a separate appending writer for it,
	 * otherwise falls back to the shared default writer; a tag listed twice replaces its earlier
	 * entry.
	 */
	private void addFileForTag(Properties prop, FileWriter defFile, String tag) throws BluePrintException
	{
		String filename = prop.getProperty("logger.file." + tag + ".loc");
		FileWriter file = null;
		if(filename != null) {
			filename = filename.replace("{TS}",new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			try {
				file = new FileWriter(filename, true);
			} catch (IOException e) {
				throw new BluePrintException("Cannot create log file with filename " + filename + " due to exception " + e.getMessage());
			}
		}
		else
			file = defFile;
		tags.put(tag,file);		
	}
	
	

	@Override
	public void log(String message) {
		FileWriter f = tags.get("INFO");
		if(f != null) {
			try {
				f.append("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][INFO] " + message + "\n");
				// Flushing after each line keeps the file current even if the writer is never
				// closed.
				f.flush();
			}
			catch(Exception e) {
				if(next != null) 
					next.error("Failed to write to INFO log file ");
			}
		}
		if(next != null) 
			next.log(message);
			
	}

	@Override
	public void debug(String message) {
		FileWriter f = tags.get("DEBUG");
		if(f != null) {
			try {
				f.append("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][DEBUG] " + message + "\n");
				f.flush();
			}
			catch(Exception e) {
				if(next != null) 
					next.error("Failed to write to DEBUG log file ");
			}
		}
		if(next != null) 
			next.debug(message);
	}

	@Override
	public void error(String message) {
		FileWriter f = tags.get("ERROR");
		if(f != null) {
			try {
				f.append("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][ERROR] " + message + "\n");
				f.flush();
			}
			catch(Exception e) {
				if(next != null) 
					next.error("Failed to write to ERROR log file ");
			}
		}
		if(next != null) 
			next.error(message);
	}
	
	@Override
	public void logWithTag(String tag, String message) {
		// Any tag is accepted here, but only tags named in logger.file.tags have a writer; the
		// others are only forwarded.
		FileWriter f = tags.get(tag);
		if(f != null) {
			try {
				f.append("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + tag + "] " + message + "\n");
				f.flush();
			}
			catch(Exception e) {
				if(next != null) 
					next.error("Failed to write to " +  tag + " log file ");
			}
		}
		if(next != null) 
			next.logWithTag(tag, message);
	}
}
