package bxm.instance.loader.classloader.internal;

import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

/**
 * Holds the settings an application class loader is built from. The constructor checks nothing, so
 * any field may be null, and every field can be replaced through its setter.
 */
public class SharedApplication {
	private String applicationName;
	
	private URL[] urls;
	
	private File deleteTo;
	
	/**
	 * 字节码修改器
	 */
	private Instrument instrument;

	private ApplicationClassLoaderListener[] listeners;
	
	public SharedApplication(String applicationName, URL[] urls, File deleteTo, Instrument instrument, ApplicationClassLoaderListener[] listeners) {
		this.applicationName = applicationName;
		// The arrays are stored as given, not copied, so later changes by the caller show through
		// the getters and toString.
		this.urls = urls;
		this.deleteTo = deleteTo;
		this.instrument = instrument;
		this.listeners = listeners;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the urls
	 */
	public URL[] getUrls() {
		return urls;
	}

	/**
	 * @param urls the urls to set
	 */
	public void setUrls(URL[] urls) {
		this.urls = urls;
	}

	/**
	 * @return the deleteTo
	 */
	public File getDeleteTo() {
		return deleteTo;
	}

	/**
	 * @param deleteTo the deleteTo to set
	 */
	public void setDeleteTo(File deleteTo) {
		this.deleteTo = deleteTo;
	}

	/**
	 * @return the instrument
	 */
	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * @param instrument the instrument to set
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	/**
	 * @return the listeners
	 */
	public ApplicationClassLoaderListener[] getListeners() {
		return listeners;
	}

	/**
	 * @param listeners the listeners to set
	 */
	public void setListeners(ApplicationClassLoaderListener[] listeners) {
		this.listeners = listeners;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays.toString prints "null" for a null urls or listeners array instead of throwing.
		return "SharedApplication [applicationName=" + applicationName
				+ ", urls=" + Arrays.toString(urls) + ", deleteTo=" + deleteTo
				+ ", instrument=" + instrument + ", listeners="
				+ Arrays.toString(listeners) + "]";
	}
	
	
}
