package bxm.app.config;

import bxm.instance.FrameworkInstance;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

/**
 * ApplicationConfigurable 인터페이스.
 * 
 *
 */
public interface ApplicationConfigurable {

    /**
     * application configuration 수행.
     * 
     * @param frmInstance
     *            framework instance.
     * @param conf
     *            configuration template object.
     * @param requiredType
     *            application type.
     * @param ref
     *            bxm class loader.
     * @param initailize
     *            intialize callback 수행 여부. (initialzie callback 메서드는 {@link bxm.LoadAndInitializable LoadAndInitializable}, {@link bxm.Initializable Initializable}
     *            참조)
     * @return configured application instance.
     */
    <T> T configure(FrameworkInstance frmInstance, Object conf, Class<T> requiredType, ClassLoaderRef ref, boolean initailize);
}
