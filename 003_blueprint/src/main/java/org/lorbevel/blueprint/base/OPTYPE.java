package org.lorbevel.blueprint.base;

public enum OPTYPE {
	WEB("Web"),DATA("Data"),JOB("Job"),DV("DV"),API("API"),FILE("File"),SECURITY("Security"),WEBDATA("WebData"),ANALYSIS("Analysis");
	private String value;
	
	public String getValue() {
		return value;
	}
	
	private OPTYPE(String value) {
		this.value = value;
	}
	
}
