/*
 * Builds the instance's message source from its configuration element. The configured class is
 * loaded through the thread context class loader and created with its no-argument constructor.
 * Four known bean properties are filled by reflection through their setters. Any failure in that
 * process is logged and replaced by an instance of MessageSource.DEFAULT_MESSAGESOURCE. If even
 * that fails, the method returns null instead of throwing.
 */
package bxm.instance.config;

import bxm.common.instance.config.MessageSourceType;
import bxm.common.instance.config.PropertyType;
import bxm.common.util.TypeUtils;
import bxm.instance.message.MessageSource;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  xmlにて提供される稼動インスタンス用メッセージソースの設定情報をbxm.common.instance.config.MessageSourceType
 *  にマッピングし、適切な実装オブジェクトを生成します。
 */
public class MessageSourceConfigurer extends InstanceConfigurer {
   
    private static final long serialVersionUID = -7268047111304621926L;

    // Logger
    private Logger logger = LoggerFactory.getLogger(MessageSourceConfigurer.class);

    /**
     * コンストラクタ
     */
    public MessageSourceConfigurer() {
    }

    /**
    *  @see bxm.instance.config.InstanceConfigurer#configure(Object, Class, boolean)
    */
    public <T> T configure(final Object bindingConfig, final Class<T> requiredType, boolean initialize) {
        // Unlike the loading failures further down, an unsupported type or config object still
        // throws rather than falling back to the default.
        if ( !TypeUtils.isAssignable(MessageSource.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
                    + "required type is [" + MessageSource.class.getName() + "]");
        }

        if ( !(bindingConfig instanceof MessageSourceType)) {
            throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] is not supported.");
        }

        MessageSourceType conf = (MessageSourceType)bindingConfig;
        MessageSource msource = null;
        String classname = conf.getMessageSourceClassname();
        Class<?> cls = null;

        try {
            // bean生成
            cls = Thread.currentThread().getContextClassLoader().loadClass(classname);
            msource = (MessageSource)cls.newInstance();

            List<String> basenames = conf.getBasename();
            // Without a file-encoding element the list is empty, so an empty Properties object is
            // still injected when the class has a fileEncodings setter.
            List<PropertyType> propconfs
            	= conf.getFileEncoding() != null ? conf.getFileEncoding().getProperty()
            		: new ArrayList<PropertyType>();

            Properties props = new Properties();
            for (PropertyType propconf : propconfs) {
                // Later entries with the same name replace earlier ones. A null name or value
                // makes Properties throw NullPointerException, which ends in the default fallback.
                props.put(propconf.getName(), propconf.getValue());
            }

            // 注入
            BeanInfo info = Introspector.getBeanInfo(cls);
            // Properties are matched by name only. A class lacking any of the four names simply
            // does not receive that value.
            PropertyDescriptor[] propDescs = info.getPropertyDescriptors();
            for (PropertyDescriptor desc : propDescs) {
                if (desc.getName().equals("basenames")) {
                    // Because the value parameter is typed Object, the String array reaches the
                    // setter as one argument rather than being spread as varargs.
                    injectPropertyValue(desc, msource, basenames.toArray(new String[basenames.size()]));
                } else if (desc.getName().equals("defaultEncoding")) {
                    injectPropertyValue(desc, msource, conf.getDefaultEncoding());
                } else if (desc.getName().equals("cacheSeconds")) {
                    // The cache seconds are passed as a String, for example 60 becomes "60". A
                    // setter taking a number then fails in invoke with IllegalArgumentException,
                    // and the default source is used.
                    injectPropertyValue(desc, msource, String.valueOf(conf.getCacheSeconds()));
                } else if (desc.getName().equals("fileEncodings")) {
                    injectPropertyValue(desc, msource, props);
                }
            }
        } catch (Exception e) {
            logger.error("requested message source [{}] for instance is not prepared.", classname, e);
            // The partly built instance is discarded so the default source replaces it.
            msource = null;
        }

        // 指定MessageSourceが生成できなかった場合はデフォルトのMessageSourceを利用する
        if (msource == null) {
            try {
               msource = (MessageSource)MessageSource.DEFAULT_MESSAGESOURCE.newInstance();
               logger.info("using default message source [{}] for instance.", MessageSource.DEFAULT_MESSAGESOURCE);
            } catch (Exception e) {
                logger.error("default message source [{}] for instance is not prepared.", MessageSource.DEFAULT_MESSAGESOURCE, e);
            }
        }

        // The result is null when the default message source also could not be created.
        return (T)msource;
    }


    /**
     * Calls the property's setter with the given value. A property without a setter is skipped
     * silently. A setter in a non-public class is made accessible first. Each reflective failure
     * is logged with the property name and value, then rethrown so that configure takes the
     * default-source path.
     */
    private void injectPropertyValue(PropertyDescriptor desc, MessageSource msource, Object value)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        try {
            Method wmethod = desc.getWriteMethod();
            if (wmethod == null) {
                return;
            }
            if ( !Modifier.isPublic(wmethod.getDeclaringClass().getModifiers())) {
                wmethod.setAccessible(true);
            }
            wmethod.invoke(msource, value);
        } catch (IllegalArgumentException e) {
            logger.error("property [{}/{}] injection is failed.", new Object[] {desc.getName(), value, e});
            throw e;
        } catch (IllegalAccessException e) {
            logger.error("property [{}/{}] injection is failed.", new Object[] {desc.getName(), value, e});
            throw e;
        } catch (InvocationTargetException e) {
            logger.error("property [{}/{}] injection is failed.", new Object[] {desc.getName(), value, e});
            throw e;
        }
    }
}
