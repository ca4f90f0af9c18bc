package bxm.omm.marshaller;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.marshaller.info.FieldInfo;
import bxm.omm.marshaller.info.MarshalInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base of the marshallers that work field by field from the {@link BxmOmm_Field} annotations of a
 * message class. The layout of each class is worked out once and kept in {@link #infoCache} until
 * {@link #clear()}, which releases the application's classes at undeploy.
 */
public abstract class AbsFieldMarshaller implements IBxmMarshaller {

	/**
	 * Layout per class. Read by MarshallerWrapper for callers outside this package.
	 */
	final InfoCache infoCache = new InfoCache();

	/**
	 * @return the layout of type, worked out on first use
	 */
	protected MarshalInfo getMarshalInfo(Class<?> type) {
		return infoCache.get(type);
	}

	@Override
	public void clear() {
		infoCache.clear();
	}

	/**
	 * Cache of class layouts; safe for concurrent requests.
	 */
	static class InfoCache {

		private final ConcurrentMap<Class<?>, MarshalInfo> infos = new ConcurrentHashMap<Class<?>, MarshalInfo>();

		/**
		 * Returns the cached layout of type, working it out on a miss.
		 */
		MarshalInfo get(Class<?> type) {
			MarshalInfo info = infos.get(type);
			if (info == null) {
				info = build(type);
				MarshalInfo existing = infos.putIfAbsent(type, info);
				if (existing != null) {
					info = existing;
				}
			}
			return info;
		}

		void clear() {
			infos.clear();
		}

		/**
		 * Collects the annotated instance fields of type and its superclasses, superclass fields
		 * first, each class in declaration order.
		 */
		private static MarshalInfo build(Class<?> type) {
			LinkedList<Class<?>> hierarchy = new LinkedList<Class<?>>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.addFirst(c);
			}
			List<FieldInfo> fis = new ArrayList<FieldInfo>();
			for (Class<?> c : hierarchy) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(BxmOmm_Field.class)) {
						fis.add(new FieldInfo(field));
					}
				}
			}
			return new MarshalInfo(fis);
		}
	}
}
