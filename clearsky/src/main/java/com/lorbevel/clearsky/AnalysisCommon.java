/*
 * Shared lookup tables for showing sky brightness: month abbreviations and, for eight Bortle
 * classes, a background colour, a text colour and a label, all indexed 0 (darkest, class 1) to 7
 * (brightest, class 8). getBortleColor maps an mpsas reading onto the colour table.
 */
package com.lorbevel.clearsky;

public class AnalysisCommon
{
	public static String[] months = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
	public static String[] bortleColours = new String[] { "black", "rgb(107, 107, 112)", "rgb(71, 71, 233)", "rgb(67, 214, 116)", "rgb(243, 217, 67)", "rgb(241, 165, 51)", "rgb(218, 74, 55)", "rgb(233, 226, 216)" };
	
	public static String[] bortleTextColour = new String[]{"white","white","white","black","black","black","white","black"};
	
	public static String[] bortleText = new String[]{"1 - Excellent Dark Sky",
			"2 - Dark Sky",
			"3 - Rural Sky",
			"4 - Suburban / Rural Transition",
			"5 - Suburban","6 - Bright Suburban", 
			"7 - City / Suburban Transition",
			"8 - City"};
	
	/**
	 * Higher readings pick darker classes: 20.0 falls in [19.25, 20.30) and gives index 4,
	 * returned as "rgb(243, 217, 67)" with the quotes included. A NaN reading fails every test and
	 * yields only the two quote characters.
	 */
	public static String getBortleColor(double mpsas)
	{
		String ret ="";
		
		
    	if (mpsas < 18.0) {
    		ret= AnalysisCommon.bortleColours[7];
    	} else if (mpsas >= 18.0 && mpsas < 18.5) {
    		ret= AnalysisCommon.bortleColours[6];
    	} else if (mpsas >= 18.5 && mpsas < 19.25) {
    		ret= AnalysisCommon.bortleColours[5];
    	} else if (mpsas >= 19.25 && mpsas < 20.30) {
    		ret= AnalysisCommon.bortleColours[4];
    	} else if (mpsas >= 20.3 && mpsas < 21.3) {
    		ret= AnalysisCommon.bortleColours[3];
    	} else if (mpsas >= 21.3 && mpsas < 21.6) {
    		ret= AnalysisCommon.bortleColours[2];
    	} else if (mpsas >= 21.6 && mpsas <= 21.75) {
    		ret= AnalysisCommon.bortleColours[1];
    	} else if (mpsas > 21.75) {
    		ret= AnalysisCommon.bortleColours[0];    		
    	}
    	
		return "\"" + ret + "\"";
	}
	
	
}
