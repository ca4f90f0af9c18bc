/*
 * Carries an application lifecycle event with its creation time, a parent identifier and a data
 * source. The application is wrapped in a WeakReference that becomes the event source, so
 * listeners must unwrap it and expect get() to return null once the application is collected.
 */
package bxm.app.event;

import bxm.app.Application;

import java.lang.ref.WeakReference;
import java.util.EventObject;

import javax.sql.DataSource;

public class ApplicationEvent extends EventObject {

	private static final long serialVersionUID = -7215452746157849828L;
	
	public final long timestamp = System.currentTimeMillis();
	
	private String parentUuid;
	private DataSource ds;
	
	/**
	 * Leaves both the parent identifier and the data source null.
	 */
	public ApplicationEvent(Application source) {
		this(source, null, null);
	}
	
	public ApplicationEvent(Application source, String parentUuid, DataSource ds) {
		super((new WeakReference<Application>(source)));
		this.parentUuid = parentUuid;
		this.ds = ds;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public String getParentUuid() {
		return this.parentUuid;
	}
	
	public DataSource getDataSource() {
		return this.ds;
	}
}
