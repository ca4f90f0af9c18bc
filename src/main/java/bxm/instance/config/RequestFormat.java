package bxm.instance.config;

/**
 * Each request format pairs a fixed numeric code with a lowercase name.
 */
public enum RequestFormat {
    XML(34, "xml"),

    FLD(35, "fld");	
	
	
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
