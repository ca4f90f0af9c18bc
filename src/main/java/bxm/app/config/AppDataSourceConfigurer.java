/*
 * Builds an ApplicationDataSource from an AppDatasourceType binding. A JDBC section yields a
 * commons-dbcp BasicDataSource; otherwise a JNDI section yields either data sources looked up
 * through the framework instance's JNDI cache or instances of a custom DataSource class named by
 * system properties. JDBC connection values written as "${key}" are replaced from a
 * datasource.properties resource through getPropertyValue. An unsupported type, a missing section,
 * or a lookup or class-loading failure ends in an ApplicationConfigurationException. The
 * initialize flag is not read by configure.
 */
package bxm.app.config;

import bxm.Main;
import bxm.app.ApplicationDataSource;
import bxm.common.instance.config.AppDatasourceType;
import bxm.common.instance.config.AppJdbcDataSourceType;
import bxm.common.instance.config.AppJndiLookupType;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.container.LApplicationContext;
import bxm.instance.FrameworkInstance;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.support.CustomJndiDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm 어플리케이션 데이타 소스 컨피규어러 클래스.
 * 
 *
 */
public class AppDataSourceConfigurer extends AbstractApplicationConfigurer {

    private static final long serialVersionUID = -806361493282871898L;

    /**
     * This resource is read through the current thread's context class loader. When it is absent,
     * JDBC values are used exactly as written.
     */
    private static final String DATASOURCE_PROPERTIES_FILENAME = "datasource.properties";

    /** CustomJndiDataSource 사용 여부 System 환경변수 key */
    @Deprecated
    private static final String USE_CUSTOM_JNDI_DATASOURCE = "bxm.system.use.custom.jndi.datasource";

    /** BeanDatsource 사용 여부 System 환경변수 key */
    @Deprecated
    private static final String USE_BEAN_DATASOURCE = "bxm.system.use.bean.datasource";
    /** BeanDatsource 사용 시 적용되는 커스텀 클래스명 */
    @Deprecated
    private static final String BEAN_DATASOURCE_CLASSNAME = "bxm.instance.support.BeanDataSource";

    /** CustomJndiDataSource 사용 여부 System 환경변수 key */
    private static final String ENABLE_CUSTOM_JNDI_DATASOURCE = "bxm.system.enable.custom.jndi.datasource";
    /** CustomJndiDataSource 커스텀 클래스명 System 환경변수 key */
    private static final String CUSTOM_JNDI_DATASOURCE_CLASSNAME = "bxm.system.custom.jndi.datasource.classname";
    
    private Logger logger = LoggerFactory.getLogger(AppDataSourceConfigurer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T configure(FrameworkInstance frmInstance, Object bindingConfig, Class<T> requiredType, ClassLoaderRef loaderRef, boolean initailize) {
        // Every branch returns an ApplicationDataSource cast to T, so any requiredType that
        // TypeUtils does not accept as assignable with ApplicationDataSource is rejected before
        // the binding is read.
        if (!TypeUtils.isAssignable(ApplicationDataSource.class, requiredType)) {
            throw new ApplicationConfigurationException(new StringBuilder().append("not suppooted type [").append(requiredType.getName()).append("] ").append("required type is [")
                    .append(ApplicationDataSource.class.getName()).append("]").toString());
        }

        if (!(bindingConfig instanceof AppDatasourceType)) {
            throw new ApplicationConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] is not supported.");
        }

        AppDatasourceType dsType = (AppDatasourceType) bindingConfig;

        // A JDBC section wins when both sections are present, and the JNDI section is then
        // ignored.
        if (dsType.getJdbcDatasource() != null) {
            /*
             * JDBC datasource
             */
            Properties props = null;
            try {
                // Reading the properties is best effort: a missing resource or an IOException
                // leaves props null, and getPropertyValue then returns each value unchanged.
                InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(DATASOURCE_PROPERTIES_FILENAME);
                if (inStream != null) {
                    props = new Properties();
                    try {
                        props.load(inStream);
                    } finally {
                        inStream.close();
                    }
                }
            } catch (IOException e) {
                // ignore
                props = null;
            }

            AppJdbcDataSourceType jdbc = dsType.getJdbcDatasource();
            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName(getPropertyValue(props, jdbc.getDriverClassname()));
            ds.setUrl(getPropertyValue(props, jdbc.getUri()));
            ds.setUsername(getPropertyValue(props, jdbc.getUsername()));
            String passwd = getPropertyValue(props, jdbc.getPassword());
            // When an encrypted password is given, it replaces the plain one after its own
            // placeholder substitution.
            if (StringUtils.hasText(jdbc.getEncPassword())) {
                // 암호화된 비밀번호 처리
                passwd = Main.Encrypt.decrypt(getPropertyValue(props, jdbc.getEncPassword()));
            }
            ds.setPassword(passwd);
            // An absent max-active reads as the schema default 8.
            ds.setMaxActive(Integer.parseInt(getPropertyValue(props, jdbc.getMaxActive() + "")));

            // Initial size and max idle are applied only when they are set and positive; zero, a
            // negative value or null leaves the BasicDataSource defaults.
            if (jdbc.getInitialiSize() != null && jdbc.getInitialiSize() > 0) {
                ds.setInitialSize(Integer.parseInt(getPropertyValue(props, jdbc.getInitialiSize() + "")));
            }

            if (jdbc.getMaxIdle() != null && jdbc.getMaxIdle() > 0) {
                ds.setMaxIdle(jdbc.getMaxIdle());
            }

            // Borrowers wait at most 30000 ms (30 seconds) for a connection; this value is fixed
            // and not taken from the configuration.
            ds.setMaxWait(30000L);

            if (StringUtils.hasText(jdbc.getValidationQuery())) {
                ds.setValidationQuery(jdbc.getValidationQuery());
            }

            if (jdbc.getValidationQueryTimeout() != null) {
                ds.setValidationQueryTimeout(jdbc.getValidationQueryTimeout());
            }

            // The JDBC path has no XA data source, so the second argument is always null.
            return (T) new ApplicationDataSource(ds, null);
        } else if (dsType.getJndiDatasource() != null) {

            /*
             * Is CustomJndiDataSource ?
             */
            boolean enableCustomDatasource = Boolean.parseBoolean(System.getProperty(ENABLE_CUSTOM_JNDI_DATASOURCE, "false"));
            // The deprecated use flags still switch the custom path on. use.custom.jndi only
            // enables it, while use.bean also replaces the configured class name with
            // BEAN_DATASOURCE_CLASSNAME. For example, with use.bean=true and a custom class name
            // X, the bean class is loaded instead of X.
            boolean useCustomDatasource = Boolean.parseBoolean(System.getProperty(USE_CUSTOM_JNDI_DATASOURCE, "false"));
            boolean useBeanDatasource = Boolean.parseBoolean(System.getProperty(USE_BEAN_DATASOURCE, "false"));
            String customDatasourceClassName = System.getProperty(CUSTOM_JNDI_DATASOURCE_CLASSNAME);

            if (useCustomDatasource == true) {
                enableCustomDatasource = true;
            }

            if (useBeanDatasource == true) {
                enableCustomDatasource = true;
                customDatasourceClassName = BEAN_DATASOURCE_CLASSNAME;
            }
            this.logger.debug(" " + ENABLE_CUSTOM_JNDI_DATASOURCE + " : {}", enableCustomDatasource);
            this.logger.debug(" " + USE_CUSTOM_JNDI_DATASOURCE + " : {}", useCustomDatasource);
            this.logger.debug(" " + USE_BEAN_DATASOURCE + " : {}", useBeanDatasource);
            this.logger.debug(" " + CUSTOM_JNDI_DATASOURCE_CLASSNAME + " : {}", customDatasourceClassName);

            if (enableCustomDatasource == false) {
                AppJndiLookupType lookup = dsType.getJndiDatasource();
                String dsName = lookup.getJndiDatasource();
                String xaName = lookup.getJndiXadatasource();

                try {
                    // Both names are resolved through the framework instance's JNDI cache with its
                    // data access context. The XA source is looked up only for a non-empty XA
                    // name, and any lookup exception is rethrown wrapped, keeping its message.
                    DataSource datasource = frmInstance.getJndiDataSourceCache().getJndiDataSource(dsName, frmInstance.getDataAccessContext());
                    DataSource xadatasource = null;
                    if (StringUtils.hasLength(xaName)) {
                        xadatasource = frmInstance.getJndiDataSourceCache().getJndiDataSource(xaName, frmInstance.getDataAccessContext());
                    } else {
                        xadatasource = null;
                    }

                    return (T) new ApplicationDataSource(datasource, xadatasource);

                } catch (Exception e) {
                    throw new ApplicationConfigurationException(e.getMessage(), e);
                }

            } else {
                /*
                 * CustomJndiDatasource 생성.
                 */
                Class<?> clazz = null;
                DataSource datasource = null;
                DataSource xadatasource = null;

                if (StringUtils.hasLength(customDatasourceClassName)) {
                    try {
                        clazz = Thread.currentThread().getContextClassLoader().loadClass(customDatasourceClassName);
                        // Two separate instances of the custom class are created, one for the main
                        // name and one for the XA name.
                        datasource = (DataSource) clazz.newInstance();
                        xadatasource = (DataSource) clazz.newInstance();
                    } catch (Exception e) {
                        throw new ApplicationConfigurationException("insufficient Datasource config informations." + e.getMessage(), e);
                    }
                } else {
                    // The custom path requires a class name, so an empty or absent property fails
                    // here rather than falling back to the cache lookup.
                    throw new ApplicationConfigurationException("insufficient Datasource config informations. need environment variable(" + CUSTOM_JNDI_DATASOURCE_CLASSNAME + ") value");
                }


                // This check ensures that both instances are CustomJndiDataSource, which the
                // unchecked cast in the offline branch depends on.
                if ((clazz != null && !ClassUtils.isAssignable(CustomJndiDataSource.class, clazz))) {
                    throw new ApplicationConfigurationException("insufficient Datasource config informations. custom jndi class must be implement " + CustomJndiDataSource.class.getName() + ".");
                }
                AppJndiLookupType lookup = dsType.getJndiDatasource();
                String dsName = lookup.getJndiDatasource();
                String xaName = lookup.getJndiXadatasource();

                // In an online context both instances are named, and the XA one is kept only for a
                // non-empty XA name. Otherwise only the main instance is named and XA is always
                // null.
                if (LApplicationContext.isOnlineContext()) {
                    if (datasource instanceof CustomJndiDataSource) {
                        CustomJndiDataSource customJndiDatasource = (CustomJndiDataSource) datasource;
                        customJndiDatasource.setDataSourceName(dsName);
                    }

                    if (StringUtils.hasLength(xaName)) {
                        if (xadatasource instanceof CustomJndiDataSource) {
                            CustomJndiDataSource customJndiDatasource = (CustomJndiDataSource) xadatasource;
                            customJndiDatasource.setDataSourceName(xaName);
                        }
                    } else {
                        xadatasource = null;
                    }

                    return (T) new ApplicationDataSource(datasource, xadatasource);
                } else {
                    CustomJndiDataSource customJndiDatasource = (CustomJndiDataSource) datasource;
                    customJndiDatasource.setDataSourceName(dsName);

                    return (T) new ApplicationDataSource(datasource, null);
                }
            }
        } else {
            throw new ApplicationConfigurationException("insufficient Datasource config informations.");
        }
    }


    /**
     * Properties 값 치환.
     * 
     * @param props properties
     * @param value properites key
     * @return value
     */
    private String getPropertyValue(Properties props, String value) {
        // A blank value or missing properties returns the input as is, so no placeholder is
        // resolved.
        if (!StringUtils.hasText(value) || props == null) {
            return value;
        }

        String evalue = value;
        // Only a value wholly wrapped as "${...}" is looked up. For "${db.url}" the key is the
        // text from index 2 up to the last brace, "db.url". A key absent from props yields null,
        // while any other value is returned unchanged.
        if (value.startsWith("${") && value.endsWith("}")) {
            try {
                evalue = props.getProperty(value.substring(value.indexOf("${") + 2, value.lastIndexOf("}")));
            } catch (Throwable th) {
                this.logger.warn(th.getMessage(), th);
            }
        }

        return evalue;
    }
}
