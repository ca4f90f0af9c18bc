/*
 * Returns the MarshalInfo that a field marshaller's infoCache holds for one OMM class;
 * ChunkedResponse.wrap uses it to walk that class's fields.
 */
package bxm.omm.marshaller;

import bxm.omm.marshaller.info.MarshalInfo;
import bxm.omm.root.IOmmObject;

public abstract class MarshallerWrapper {
	
	public static MarshalInfo getFieldInfo(AbsFieldMarshaller marshaller, Class<IOmmObject> ommClass) throws Exception {
	    return marshaller.infoCache.get(ommClass);
    }

}
