/*
 * Groups, as public mutable fields, the inputs for building an ApplicationClassLoader; the
 * package-private constructor there reads the name, classpaths, shared flag, deleteTo,
 * referenctTos and instrument from it.
 */
package bxm.instance.loader.classloader.context;

import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;

import java.io.File;
import java.net.URL;

public class ClassLoaderConfig {
	public String applicationName;

	public URL[] classpaths;
	public URL[] localApplicationPaths;
	public File deleteTo;
	public Instrument instrument;
	public ApplicationClassLoaderListener[] listeners;
	
	public boolean shared;
	public String[] referenctTos;

	/**
	 * Arrays are stored as given, not copied, so later changes to the caller's arrays show
	 * through.
	 */
	public ClassLoaderConfig(String applicationName, 
			URL[] classpaths, URL[] localApplicationPaths,
			File deleteTo, 
			Instrument instrument,
			ApplicationClassLoaderListener[] listeners,
			boolean shared, String[] referenctTos) {
		this.applicationName = applicationName;
		this.classpaths = classpaths;
		this.localApplicationPaths = localApplicationPaths;
		this.deleteTo = deleteTo;
		this.instrument = instrument;
		this.listeners = listeners;
		this.shared = shared;
		this.referenctTos = referenctTos;
	}
}
