package bxm.instance.instrument;

import java.util.List;

/**
 * Return the same Transformer instances on every call, because registration and removal match them
 * by identity.
 */
public interface Instrument {

	/**
	 * Get the transformers to apply.
	 */
	List<Transformer> getTransformers();

}
