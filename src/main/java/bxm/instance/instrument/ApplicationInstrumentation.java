package bxm.instance.instrument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instrument holding the configured transformers. The list returned by getTransformers is the
 * live list, so it may be sorted in place.
 */
public class ApplicationInstrumentation implements Instrument {

	private final List<Transformer> transformers = new CopyOnWriteArrayList<Transformer>();

	public ApplicationInstrumentation() {
	}

	public void addTransformer(Transformer transformer) {
		transformers.add(transformer);
	}

	@Override
	public List<Transformer> getTransformers() {
		return transformers;
	}
}
