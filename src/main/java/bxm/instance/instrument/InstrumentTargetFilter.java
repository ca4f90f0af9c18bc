/*
 * Supplies the class file transformers to apply to a named class.
 */
package bxm.instance.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

public interface InstrumentTargetFilter {
	
	List<ClassFileTransformer> checkIfInstrumentable(String className);
 
}
