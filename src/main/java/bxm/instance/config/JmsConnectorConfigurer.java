/*
 * Builds a JmsConnector by looking up a connection factory and a destination in JNDI through an
 * InitialContext. The context's environment comes from "key=value" lines of the configuration's
 * environment text. The encoding is set only when it has text, and the context is closed after the
 * lookups whether they succeed or fail.
 */
package bxm.instance.config;

import bxm.common.instance.config.JmsConnectorType;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.transaction.jms.JmsConnector;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmsConnectorConfigurer extends InstanceConfigurer {
	
	private static final long serialVersionUID = 3573140951675692836L;

	@Override
	public <T> T configure(final Object bindingConfig, final Class<T> requiredType, final boolean initialize) {

		// Rejects a requested type that TypeUtils.isAssignable does not match against
		// JmsConnector.
		if (!TypeUtils.isAssignable(JmsConnector.class, requiredType)){
			throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
					+ "required type is [" + JmsConnector.class.getName() + "]");
		}

		if (!(bindingConfig instanceof JmsConnectorType)) {
			throw new InstanceConfigurationException("requested binding config object ["
					+ bindingConfig.getClass().getName() + "] is not supported.");
		}
		
    	JmsConnectorType conf = (JmsConnectorType)bindingConfig;
    	JmsConnector connector = new JmsConnector();
    	InitialContext context = null;

        // Lines split on the platform line separator; only lines that split on "=" into exactly
        // two parts enter the JNDI environment, e.g. "java.naming.provider.url=x" adds that key.
        String[] envs = StringUtils.tokenizeToStringArray(
        		conf.getEnvironment(),
        		System.getProperty("line.separator"));
        Hashtable<String,String> ht = new Hashtable<String,String>();
        // Both branches build the context the same way; without environment lines the table is
        // empty, so JNDI falls back to its default environment.
        if (envs != null){
        	for(String pms : envs){
        		String[] pmss = StringUtils.split(pms, "=");
        		if (pmss != null && pmss.length == 2){
        			ht.put(pmss[0], pmss[1]);
        		}
        	}
			try {
				context = new InitialContext(ht);
			} catch (Throwable ne) {
				throw new InstanceConfigurationException(ne.getMessage(), ne);
			}
        }else{
			try {
				context = new InitialContext(ht);
			} catch (Throwable ne) {
				throw new InstanceConfigurationException(ne.getMessage(), ne);
			}
        }
        
        try{
        	// Each lookup result is cast; an object of the wrong type or a failed lookup is
        	// wrapped as InstanceConfigurationException.
        	connector.setConnectionFactory((ConnectionFactory)context.lookup(conf.getConnectionFactory()));
        	connector.setDestination((Destination)context.lookup(conf.getDestination()));
        	if (StringUtils.hasText(conf.getEncoding())){
        		connector.setEncoding(conf.getEncoding());
        	}
        }catch(Throwable th){
        	throw new InstanceConfigurationException(th.getMessage(), th);
        }finally{
        	// The context is never null here, since a failed creation has already thrown; a
        	// NamingException from close is ignored so it cannot replace the result or the lookup
        	// error.
        	try{
        		context.close();
        	}catch(NamingException ne){
        		; // ignored
        	}
        }
        
		return (T)connector;
	}

}
