package bxm.instance.loader.classloader.event;

import java.lang.ref.WeakReference;
import java.util.EventObject;

public class ClassLoaderEvent extends EventObject {
	
	private static final long serialVersionUID = 6425801032124601200L;
	/**
	 * 생성 시간
	 */
	private final long timestamp = System.currentTimeMillis();
	
	public ClassLoaderEvent(ClassLoader source) {
		// The source is wrapped in a WeakReference, so getSource() returns that reference, never
		// the ClassLoader itself.
		super(new WeakReference<ClassLoader>(source));
	}
	
	/**
	 * 이벤트 발생 시간을 반화 한다.  
	 *
	 * @return 이벤트 발생시간
	 */
	public final long getTimestamp() {
		return timestamp;
	}

	
}
