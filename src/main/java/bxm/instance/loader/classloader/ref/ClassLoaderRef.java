/*
 * Releasable reference to an application class loader, giving the loader itself, an instrumentable
 * wrapper limited by a target filter, and its resource loader.
 */
package bxm.instance.loader.classloader.ref;

import bxm.Releasable;
import bxm.instance.instrument.InstrumentTargetFilter;
import bxm.instance.instrument.InstrumentableClassLoader;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.resource.ResourceLoader;

public interface ClassLoaderRef extends Releasable {

	AbstractApplicationClassLoader getClassLoader();

	InstrumentableClassLoader getInstrumentableClassLoader(
			InstrumentTargetFilter filter);

	ResourceLoader getResourceLoader();

}
