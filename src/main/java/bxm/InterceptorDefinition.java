/*
 * Abstract description of an interceptor by class name, bean name and order, which exposes the
 * interceptor instance through a generic getter. Both initialize variants succeed without doing
 * any work unless a subclass overrides them.
 */
package bxm;

import bxm.instance.loader.classloader.ref.ClassLoaderRef;

public abstract class InterceptorDefinition implements LoadAndInitializable {

    public abstract <T> T getInterceptor();

    public abstract String getClassName();

    public abstract void setClassName(String className);

    public abstract String getBeanName();

    public abstract void setBeanName(String beanName);

    public abstract int getOrder();

    public abstract void setOrder(int order);

    @Override
    public boolean initialize(ClassLoaderRef loaderRef) {
        return true;
    }

    @Override
    public boolean initialize() {
        return true;
    }

}
