/*
 * Lists the two request formats, each pairing an integer code from RequestType with a lowercase
 * name.
 */
package bxm.instance.config;

import bxm.instance.context.RequestType;

public enum RequestFormat {
    XML(RequestType.REQUEST_FORMAT_XML, "xml"),

    FLD(RequestType.REQUEST_FORMAT_FLD, "fld");	
	
	
    private final String formatName;
    private int format;
	    
    private RequestFormat(int format, String formatName){
    	this.format = format;
    	this.formatName = formatName;
    }
    
    public String formatName() {
        return formatName;
    }
    
    public int format() {
        return format;
    }	
}
