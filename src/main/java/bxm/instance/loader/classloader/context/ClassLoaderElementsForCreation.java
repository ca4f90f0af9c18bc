/*
 * Holds every input needed to create an application class loader as one value whose equality
 * covers all eight fields. Arrays are compared and hashed by content through Arrays.equals and
 * Arrays.hashCode, so two instances built from distinct but equal arrays are equal and hash the
 * same, which fits use as a map key. hashCode and equals read the same fields, keeping the two
 * consistent. toString prints each array element with its index.
 */
package bxm.instance.loader.classloader.context;

import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

/**
 * Fields are package-private and not final, so code in this package can change them; doing so
 * after the object is used as a hash key would change its hash.
 */
public class ClassLoaderElementsForCreation {
	String applicationName;
	URL[] classpath;
	URL[] localApplicationPath;
	boolean shared;
	ApplicationClassLoaderListener[] listeners;
	File deleteTo;
	String[] referenceTos;
	Instrument instrument;
	
	public ClassLoaderElementsForCreation(
			String applicationName, URL[] classpath, URL[] localApplicationPath,
			boolean shared, ApplicationClassLoaderListener[] listeners,
			File deleteTo,
			String[] referenceTos,
			Instrument instrument) {
		this.applicationName = applicationName;
		this.classpath = classpath;
		this.localApplicationPath = localApplicationPath;
		this.shared = shared;
		this.listeners = listeners;
		this.deleteTo = deleteTo;
		this.referenceTos = referenceTos;
		this.instrument = instrument;
	}
	@Override
	public int hashCode() {
		// Standard 31-based fold in int arithmetic, where overflow simply wraps. The boolean adds
		// 1231 for true and 1237 for false, matching Boolean.hashCode.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((applicationName == null) ? 0 : applicationName.hashCode());
		// URL.hashCode may resolve host names, so hashing classpath entries can trigger network
		// lookups.
		result = prime * result + Arrays.hashCode(classpath);
		result = prime * result
				+ ((deleteTo == null) ? 0 : deleteTo.hashCode());
		result = prime * result
				+ ((instrument == null) ? 0 : instrument.hashCode());
		result = prime * result + Arrays.hashCode(listeners);
		result = prime * result + Arrays.hashCode(localApplicationPath);
		result = prime * result + Arrays.hashCode(referenceTos);
		result = prime * result + (shared ? 1231 : 1237);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact getClass comparison means an instance never equals an instance of a subclass.
		if (getClass() != obj.getClass())
			return false;
		ClassLoaderElementsForCreation other = (ClassLoaderElementsForCreation) obj;
		if (applicationName == null) {
			if (other.applicationName != null)
				return false;
		} else if (!applicationName.equals(other.applicationName))
			return false;
		if (!Arrays.equals(classpath, other.classpath))
			return false;
		if (deleteTo == null) {
			if (other.deleteTo != null)
				return false;
		} else if (!deleteTo.equals(other.deleteTo))
			return false;
		// Instrument and listener equality rest on their own equals methods; when those are not
		// overridden, only the same instances match.
		if (instrument == null) {
			if (other.instrument != null)
				return false;
		} else if (!instrument.equals(other.instrument))
			return false;
		if (!Arrays.equals(listeners, other.listeners))
			return false;
		if (!Arrays.equals(localApplicationPath, other.localApplicationPath))
			return false;
		if (!Arrays.equals(referenceTos, other.referenceTos))
			return false;
		if (shared != other.shared)
			return false;
		return true;
	}
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("ClassLoaderElementsForCreation:");
		buffer.append(" applicationName: ");
		buffer.append(applicationName);
		buffer.append(" { ");
		// A null array prints as empty braces; two classpath URLs print as " classpath[0]: ..."
		// then " classpath[1]: ...".
		for (int i0 = 0; classpath != null && i0 < classpath.length; i0++) {
			buffer.append(" classpath[" + i0 + "]: ");
			buffer.append(classpath[i0]);
		}
		buffer.append(" } ");
		buffer.append(" { ");
		for (int i0 = 0; localApplicationPath != null && i0 < localApplicationPath.length; i0++) {
			buffer.append(" localApplicationPath[" + i0 + "]: ");
			buffer.append(localApplicationPath[i0]);
		}
		buffer.append(" } ");
		buffer.append(" shared: ");
		buffer.append(shared);
		buffer.append(" { ");
		for (int i0 = 0; listeners != null && i0 < listeners.length; i0++) {
			buffer.append(" listeners[" + i0 + "]: ");
			buffer.append(listeners[i0]);
		}
		buffer.append(" } "); 
		buffer.append(" deleteTo: ");
		buffer.append(deleteTo);
		buffer.append(" { ");
		for (int i0 = 0; referenceTos != null && i0 < referenceTos.length; i0++) {
			buffer.append(" referenceTos[" + i0 + "]: ");
			buffer.append(referenceTos[i0]);
		}
		buffer.append(" } "); 
		buffer.append(" instrument: ");
		buffer.append(instrument);
		buffer.append("]");
		return buffer.toString();
	}
	
}
