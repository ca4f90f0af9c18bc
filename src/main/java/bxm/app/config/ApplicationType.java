package bxm.app.config;

/**
 * Application Type
 * 
 */
public enum ApplicationType {
	
	/** online application */
	ONLINE,
	/** batch application */
	BATCH,
	/** not defined type */
	UNDEFINED
}
