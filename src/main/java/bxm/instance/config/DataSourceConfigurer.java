/*
 * Builds a javax.sql.DataSource from a DatasourceType binding config, after checking that the
 * requested type and the config object are supported. A JDBC definition produces a new pooled
 * commons-dbcp BasicDataSource. Otherwise a JNDI definition is looked up through an InitialContext
 * that is closed afterwards. A config with neither definition is rejected, and JNDI naming
 * failures are rewrapped as InstanceConfigurationException.
 */
package bxm.instance.config;

import bxm.Main;
import bxm.common.instance.config.DatasourceType;
import bxm.common.instance.config.JdbcDataSourceType;
import bxm.common.instance.config.JndiLookupType;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DataSourceConfigurer extends InstanceConfigurer {

    private static final long serialVersionUID = 7783072025264293883L;

    @Override
    public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {

        if (!TypeUtils.isAssignable(DataSource.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type ["
            		+ requiredType.getName() + "] "
            		+ "required type is ["
            		+ DataSource.class.getName() + "]");
        } 
        
        if (!(bindingConfig instanceof DatasourceType)) {
            throw new InstanceConfigurationException("requested binding config object ["
            		+ bindingConfig.getClass().getName() + "] is not supported.");
        }
        
        final DatasourceType dsType = (DatasourceType)bindingConfig;
        // The JDBC definition is checked first, so when both are present the JNDI one is ignored.
        if (null != dsType.getJdbcDatasource()) {
            
            final JdbcDataSourceType jdbc = dsType.getJdbcDatasource();
            final BasicDataSource ds = new BasicDataSource();
            
            ds.setDriverClassName(jdbc.getDriverClassname());
            ds.setUrl(jdbc.getUri());
            ds.setUsername(jdbc.getUsername());
            
            // An encrypted password with text replaces the plain one after decryption through
            // Main.Encrypt; otherwise the plain password is used as given.
            String passwd = jdbc.getPassword();
            if (StringUtils.hasText(jdbc.getEncPassword())) {
                passwd = Main.Encrypt.decrypt(jdbc.getEncPassword());
            }
            
            ds.setPassword(passwd);
            ds.setMaxActive(jdbc.getMaxActive());
            
            // A null or non-positive value leaves the pool's own initial size in place.
            if (jdbc.getInitialiSize() != null && jdbc.getInitialiSize() > 0) {
                ds.setInitialSize(jdbc.getInitialiSize());
            }
            // Without a positive max idle, idle connections are capped at max active, e.g. maxIdle
            // 0 with maxActive 20 sets maxIdle to 20.
            if (jdbc.getMaxIdle() != null && jdbc.getMaxIdle() > 0) {
                ds.setMaxIdle(jdbc.getMaxIdle());
            } else {
                ds.setMaxIdle(jdbc.getMaxActive());
            }
            if (StringUtils.hasText(jdbc.getValidationQuery()) ) {
                ds.setValidationQuery(jdbc.getValidationQuery());
            }
            
            if (jdbc.getValidationQueryTimeout() != null) {
                ds.setValidationQueryTimeout(jdbc.getValidationQueryTimeout().intValue());
            }

            return (T)ds;

        } else if (null != dsType.getJndiDatasource()) {
            
            try {
                
                final JndiLookupType lookup = dsType.getJndiDatasource();
                
                final String env = lookup.getEnvironment();
                // The environment text holds one key=value entry per platform line separator;
                // entries that do not split into exactly two parts are skipped.
                String[] envs = StringUtils.tokenizeToStringArray(env,System.getProperty("line.separator"));
                final InitialContext ctx;
                if (envs != null) {
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    for (String pms : envs) {
                        String[] pmss = StringUtils.split(pms, "=");
                        if (pmss != null && pmss.length == 2) {
                            ht.put(pmss[0], pmss[1]);
                        }
                    }
                    
                    ctx = new InitialContext(ht);
                    
                } else {
                    // When tokenizing returns null, the default InitialContext environment is
                    // used.
                    ctx = new InitialContext();
                }
                // The context is closed once the lookup returns or fails, and the looked-up object
                // itself is returned.
                try {
                    return (T)ctx.lookup(lookup.getJndiName());
                } finally {
                    ctx.close();
                }
                
            } catch (NamingException ne) {
                throw new InstanceConfigurationException(ne.getMessage(),ne);
            }
            
        } else {
            throw new InstanceConfigurationException("insufficient DataSource config informations.");
        }
    }

}
