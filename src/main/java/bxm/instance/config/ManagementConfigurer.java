/*
 * Builds an InstanceManager from a management configuration element. The objectname part is
 * required and the connector part is optional. Both carry multi-line key=value text, which is
 * split line by line into property maps. The service URL and connector map go onto the manager,
 * followed by the domain and object name properties.
 */
package bxm.instance.config;

import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.instance.management.InstanceManagement;
import bxm.instance.management.InstanceManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ManagementConfigurer extends InstanceConfigurer
{

    
    private static final long serialVersionUID = 8328307089992266836L;

    
    /** Constructor */
    public ManagementConfigurer() {}
    

    /**
    *  @see bxm.instance.config.InstanceConfigurer#configure(Object, Class, boolean)
    */
    @SuppressWarnings("unchecked")
    public <T> T configure(final Object bindingConfig, final Class<T> requiredType, boolean initialize) { 
        if ( !TypeUtils.isAssignable(InstanceManagement.class, requiredType)) {
            // Only InstanceManagement or its subtypes can receive the InstanceManager returned
            // below.
            throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
                    + "required type is [" + InstanceManagement.class.getName() + "]");
        }
        
        if ( !(bindingConfig instanceof BxmInstance.Management)) {
            throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "]  is not supported.");
        }
        
        InstanceManager manager = null;
        BxmInstance.Management conf = (BxmInstance.Management)bindingConfig;
        manager = new InstanceManager();
        
        BxmInstance.Management.Connector conConf = conf.getConnector();
        BxmInstance.Management.Objectname objConf = conf.getObjectname();
        
        if (objConf == null) {
            // A missing objectname always fails, even though the message also mentions connector,
            // which may in fact be absent.
            throw new InstanceConfigurationException(
                "Insufficient Management Configuration Information. connector and objectname required.");
        }
        
        if (conConf != null) {
            String serviceUrl = conConf.getServiceurl();
            manager.setServiceUrl(serviceUrl);
            
            String env = conConf.getEnvironment();
            // Each line is expected to be key=value. For example, "k=v" becomes key "k" with value
            // "v", and lines that do not split into exactly two parts are skipped.
            String[] envs = StringUtils.tokenizeToStringArray(env, System.getProperty("line.separator"));
            Map<String,String> ht = new HashMap<String,String>();
            if (envs != null) {
               for (String pms : envs) {
                   String[] pmss = StringUtils.split(pms, "=");
                   if (pmss != null && pmss.length == 2) {
                       ht.put(pmss[0], pmss[1]);
                   }
               }
            }
            // The connector map is set even when it is empty, as long as a connector element
            // exists.
            manager.setConnectorProperties(ht);
        }
        
        String domain = objConf.getDomain();
        String prop = objConf.getProperties();
        String[] props = StringUtils.tokenizeToStringArray(prop, System.getProperty("line.separator"));
         
        // When the objectname has no property text, neither the domain nor the object name
        // properties are set on the manager.
        if (props != null) {
            try {   
                Hashtable<String, String> ht = new Hashtable<String, String>();
                for (String pms : props) {
                   String[] pmss = StringUtils.split(pms, "=");
                   if (pmss != null && pmss.length == 2) {
                      ht.put(pmss[0], pmss[1]);
                   }
                }
                
                manager.setDomain(domain);
                manager.setObjectNameProperties(ht);
            } catch (Throwable th) {
               throw new InstanceConfigurationException(th.getMessage(), th);
            }
        }
        
        return (T)manager;
    }

}
