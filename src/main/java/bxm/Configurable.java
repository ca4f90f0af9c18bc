/*
 * Shared constants for XML configuration: the XML Schema namespace, the classpath locations of the
 * instance, application and interface schemas, the interface configuration file name, and the JAXB
 * context classes for each of those three documents. The one method, configure, lets an
 * implementer turn a source object into an instance of the requested type, with a boolean flag
 * passed through.
 */
package bxm;

import bxm.common.instance.config.BxmApplication;
import bxm.common.instance.config.BxmInstance;
import bxm.common.instance.config.BxmInterface;

public interface Configurable {

    public static final String XMLSCHEMA_LOCATION = "http://www.w3.org/2001/XMLSchema";

    public static final String INSTANCE_SCHEMA_LOCATION = "bxm/common/instance/config/bxm-instance-1.0.xsd";

    public static final String APPLICATION_SCHEMA_LOCATION = "bxm/common/instance/config/bxm-application-1.0.xsd";

    public static final String INTERFACE_SCHEMA_LOCATION = "bxm/common/instance/config/bxm-interface-1.0.xsd";

    public static final String INTERFACE_CONFIG_FILENAME = "system-interface.xml";

    public static final Class<BxmApplication> APPLICATION_JAXB_CONTEXT_CLASS = BxmApplication.class;

    public static final Class<BxmInstance> INSTANCE_JAXB_CONTEXT_CLASS = BxmInstance.class;

    public static final Class<BxmInterface> INTERFACE_JAXB_CONTEXT_CLASS = BxmInterface.class;

    public <T> T configure(Object src, Class<T> type, boolean istream);

}
