package bxm.instance.config;

import bxm.common.instance.config.MessageServiceType;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.inf.jms.JmsMessageListener;
import bxm.inf.jms.JmsServiceEndpoint;
import bxm.inf.jms.MessageListenerServiceEndpoint;
import bxm.inf.jms.MessageService;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.jms.JmsConnector;

import java.util.Hashtable;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * メッセージ送受信のJMS接続に関する設定情報をbxm.common.instance.config.MessageServiceTypeとして
 * 受け取り、メッセージ送受信処理を提供するjms.MessageServiceを生成します。
 */
public class MessageServiceConfigurer extends InstanceConfigurer {

    /**
     * Builds a MessageService holding JMS listeners and message-listener endpoints, one entry per
     * configured service endpoint. Each endpoint class is loaded by name and routed by its type:
     * JmsServiceEndpoint classes get a JNDI lookup of connection factory and destination, a
     * JmsConnector and a JmsMessageListener. MessageListenerServiceEndpoint classes are only
     * created and configured. Both paths add their results to the lists held by the shared
     * MessageService.
     */
    private static final long serialVersionUID = 4775991981155840492L;

    public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {

        // check type
        if ( !TypeUtils.isAssignable(MessageService.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
                                                   + "required type is [" + MessageService.class.getName() + "]");
        }

        // config object check
        if ( !(bindingConfig instanceof MessageServiceType)) {
            throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] is not supported.");
        }

        MessageServiceType conf = (MessageServiceType)bindingConfig;
        MessageService messageService = new MessageService();

        List<MessageServiceType.ServiceEndpoint> endpoints = conf.getServiceEndpoint();
        if (endpoints != null && endpoints.size() > 0) {
            for (MessageServiceType.ServiceEndpoint edConf : endpoints) {
                Class<?> serviceEndpointClass = null;
                try {
                    // Endpoint classes are resolved through the thread context class loader, and a
                    // load failure aborts the whole configuration.
                    serviceEndpointClass = Thread.currentThread().getContextClassLoader().loadClass(edConf.getClassName());
                } catch (Throwable th) {
                    throw new InstanceConfigurationException(th.getMessage(), th);
                }
                // JmsServiceEndpoint is tested first, so a class assignable to both types takes
                // the JMS path. A class assignable to neither is skipped without an error.
                if (ClassUtils.isAssignable(JmsServiceEndpoint.class, serviceEndpointClass)) {
                    createJmsServiceEndpoint(edConf, messageService, serviceEndpointClass);
                } else if (ClassUtils.isAssignable(MessageListenerServiceEndpoint.class, serviceEndpointClass)) {
                    createMessageListenerEndpoint(edConf, messageService, serviceEndpointClass);
                }
            }

        }
        return (T) messageService;
    }

    /**
     * JMSにて取得したメッセージを処理する重厚処理サービスを定義します。
     * @param edConf jaxb設定情報
     * @param messageService メッセージサービス
     * @param serviceEndpointClass メッセージ受信処理サービス
     */
    private void createJmsServiceEndpoint(MessageServiceType.ServiceEndpoint edConf, MessageService messageService, Class<?> serviceEndpointClass) {
        // JMS
        InitialContext context = null;
        // JNDI environment entries come from key=value lines, and lines that do not split into
        // exactly two parts are dropped.
        String[] envs = StringUtils.tokenizeToStringArray(edConf.getEnvironment(), System.getProperty("line.separator"));
        Hashtable<String,String> ht = new Hashtable<String,String>();
        if (envs != null) {
           for (String pms : envs) {
               String[] pmss = StringUtils.split(pms, "=");
               if (pmss != null && pmss.length == 2) {
                   ht.put(pmss[0], pmss[1]);
               }
           }

           try {
               context = new InitialContext(ht);
           } catch (Throwable ne) {
               throw new InstanceConfigurationException(ne.getMessage(), ne);
           }
        } else {
           // With no environment text the map is empty, so the InitialContext falls back to the
           // default JNDI environment.
           try {
               // そのまま試みる
               context = new InitialContext(ht);
           } catch (Throwable ne) {
               throw new InstanceConfigurationException(ne.getMessage(), ne);
           }
        }

        try {
            JmsConnector connector = new JmsConnector();
            connector.setConnectionFactory((ConnectionFactory)context.lookup(edConf.getConnectionFactory()));
            connector.setDestination((Destination)context.lookup(edConf.getDestination()));
            // The connector is registered on the service before the listener is built, so a later
            // failure still leaves it in the service's connector list when the exception is
            // thrown.
            messageService.getJmsConnectors().add(connector);

            // A concurrency below 1 is raised to 1, so 0 gives 1 and 4 stays 4. A transactional
            // endpoint gets the platform JTA transaction manager, and a non-transactional one gets
            // null.
            JmsMessageListener listener = new JmsMessageListener(connector,
                edConf.getConcurrent() >= 1 ? edConf.getConcurrent() : 1,
                    edConf.isTransactional(),
                    edConf.isTransactional() ? TransactionManagerFactory.getPlatformJtaTransactionManager() : null);
            if (edConf.getExceptionListener() != null) {
               // The optional exception listener class is loaded through the context class loader
               // and created with its no-argument constructor.
               listener.setExceptionListener((ExceptionListener)Thread.currentThread().getContextClassLoader().loadClass(
                  edConf.getExceptionListener().getClassName()).newInstance());
            }

            JmsServiceEndpoint endpoint = (JmsServiceEndpoint)serviceEndpointClass.newInstance();
            if (StringUtils.hasText(edConf.getEncoding())) {
               endpoint.setEncoding(edConf.getEncoding());
            }
            listener.setServiceEndpoint(endpoint);
            messageService.getJmsMessageListeners().add(listener);
        } catch (Throwable th) {
            throw new InstanceConfigurationException(th.getMessage(), th);
        } finally {
            try {
                // The context is non-null here because creation failures throw before this try. A
                // NamingException on close is ignored, so it never hides the outcome of the
                // lookups.
                context.close();
            } catch (NamingException ne) {}
        }
    }

    /**
     * メッセージリスナーにて取得したメッセージを処理する重厚処理サービスを定義します。
     * @param edConf jaxb設定情報
     * @param messageService メッセージサービス
     * @param serviceEndpointClass メッセージ受信処理サービス
     */
    private void createMessageListenerEndpoint(MessageServiceType.ServiceEndpoint edConf, MessageService messageService, Class<?> serviceEndpointClass) {
        try {
            // No JNDI lookup happens on this path. The endpoint is created directly and only
            // receives encoding, interface id and concurrency.
            MessageListenerServiceEndpoint endpoint = (MessageListenerServiceEndpoint)serviceEndpointClass.newInstance();
            if (StringUtils.hasText(edConf.getEncoding())) {
               endpoint.setEncoding(edConf.getEncoding());
            }
            if (StringUtils.hasText(edConf.getInterfaceId())) {
               endpoint.setInterfaceId(edConf.getInterfaceId());
            }
            // A concurrency below 1 leaves the endpoint's own default.
            if (edConf.getConcurrent() >= 1) {
               endpoint.setConcurrent(edConf.getConcurrent());
            }
            messageService.getMessageListenerServiceEndpoints().add(endpoint);
        } catch (Throwable th) {
            throw new InstanceConfigurationException(th.getMessage(), th);
        }
    }

}
