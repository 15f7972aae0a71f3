/*
 * Service that loads a whole text file into the request's FileContext. The location name is turned
 * into a physical directory through the owning FileContainer. The file must exist as a regular
 * file and be readable. Any failure is logged and rethrown as a BluePrintException, so the
 * caller's request ends in a fault.
 */
package org.lorbevel.blueprint.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class FileReadTextFileService extends Service {

	public FileReadTextFileService(Container a_owner) {
		super("ReadTextFile", a_owner);
		
	}

	@Override
	public void doWork(Request _request) throws Exception {
		// Assumes the request carries a FileContext and is a FileRequest, and that the owner is a
		// FileContainer; otherwise the casts throw ClassCastException.
		FileContext fc = (FileContext) _request.getContext(OPTYPE.FILE);
		FileRequest fr = (FileRequest) _request;
		String path = ((FileContainer) owner).getFileLocPath(fr.getLocation());
		if (path != null) {
			// The physical path is the mapped directory plus the file name. For example, location
			// "cfg" mapped to "/opt/app" with file "a.txt" gives "/opt/app/a.txt".
			File f = new File(path + "/" + fr.getFilename());
			if (f.isFile() && f.canRead()) {
				try {
					BufferedInputStream br = new BufferedInputStream(new FileInputStream(f));
					// Reads the entire file into memory and decodes it with the platform default
					// charset.
					String contents = new String(br.readAllBytes());
					br.close();
					// Stored under the logical location rather than the physical path, so
					// FileClient's lookup by location and filename finds it.
					fc.addFile(fr.getLocation(), fr.getFilename(), contents);
					Container.getLogger().debug("Read "+contents.length()+" bytes from file " + fr.getLocation()+"/"+fr.getFilename()+" from path "+path);
				} catch (Exception e) {
					Container.getLogger().error("Error reading file " + fr.getLocation()+"/"+fr.getFilename()+" from path "+path+" with error "+e.getMessage());
					throw new BluePrintException(this,"Error reading file " + fr.getLocation()+"/"+fr.getFilename()+" from path "+path+" with error "+e.getMessage() );
				}
			}else
			{
				throw new BluePrintException(this,"File " + fr.getLocation()+"/"+fr.getFilename()+" at phyiscal path "+path+" does not exists or cannot be read" );
			}

		} else
			throw new BluePrintException(this, "No Path mapping for location " + fr.getLocation());
	}

}
