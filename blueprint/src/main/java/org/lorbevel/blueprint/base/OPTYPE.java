package org.lorbevel.blueprint.base;

/**
 * Defines the various types of containers in the system and used to distingush
 * between various types of request and Context for each container
 *
 */
public enum OPTYPE {
	
	/**
	 * Each constant carries a display string; WEBCOMP's reads "WebComponent", not its name.
	 */
	WEB("Web"), DATA("Data"), JOB("Job"), DV("DV"), API("API"), FILE("File"),
	SECURITY("Security"), WEBDATA("WebData"), WEBCOMP("WebComponent"), ANALYSIS("Analysis");
	
	private String value;
	
	public String getValue(){
	      return value;
	}

	private OPTYPE(String value){
	      this.value = value;
	}
};
