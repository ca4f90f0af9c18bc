package bxm.omm.mapper;

/**
 * Maps the values of a source message object onto a target message object. Implementations are
 * created by class name and need an accessible no-arg constructor.
 *
 * @param <S> source type
 * @param <T> target type
 */
public interface IOmmMapper<S, T> {

	/**
	 * @return the mapped target, normally the given target itself
	 */
	T map(S source, T target) throws Exception;
}
