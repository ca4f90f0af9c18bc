package bxm.app.config;

import bxm.Initializable;
import bxm.LoadAndInitializable;
import bxm.instance.FrameworkInstance;
import bxm.instance.NestedRuntimeException;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

import java.io.Serializable;

/**
 * BXM 애플리케이션 configuration 추상 클래스.
 * 
 *
 */
public abstract class AbstractApplicationConfigurer implements ApplicationConfigurable, Serializable {

    private static final long serialVersionUID = -166072334910298779L;
    
    /**
     * Configuration 실행 메서드.
     * 
     * @param frmInstance
     *            BXM 프레임워크 {@link bxm.instance.FrameworkInstance FrameworkInstance} 객체
     * @param conf
     *            bxm configuration 객체
     * @param requiredType
     *            Class 타입
     * @param ref
     *            classloader 레퍼런스 {@link bxm.instance.loader.classloader.ref.ClassLoaderRef ClassLoaderRef} 객체
     * @param initialize
     *            Initialize 적용 여부
     * @return configured application.
     * @throws NestedRuntimeException
     *             configuration 관련 예외
     */
    <T> T applyConfiguration(FrameworkInstance frmInstance, Object conf, Class<T> requiredType, ClassLoaderRef ref, boolean initialize) throws NestedRuntimeException {
        // Initialization below runs only when initialize is true, and only after configure has
        // built the target.
        T target = configure(frmInstance, conf, requiredType, ref, initialize);

        if (initialize) { // process initialize().
            // A LoadAndInitializable gets initialize(ref) and then initialize(). The first false
            // throws, so the second call is skipped.
            if (target instanceof LoadAndInitializable) {                
                if (!((LoadAndInitializable) target).initialize(ref)) {
                    throw new NestedRuntimeException("requested [" + requiredType.getName() + "] initialization failed.");
                }
                
                if (!((LoadAndInitializable) target).initialize()) {
                    throw new NestedRuntimeException("requested [" + requiredType.getName() + "] initialization failed.");
                }
            } else if (target instanceof Initializable) {
                if (!((Initializable) target).initialize()) {
                    throw new NestedRuntimeException("requested [" + requiredType.getName() + "] initialization failed.");
                }
            }
        }
        
        // A target of neither type is returned without an initialize call.
        return target;
    }
}
