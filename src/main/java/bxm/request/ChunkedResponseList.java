/*
 * A List wrapper collects response elements and, once enough have accumulated, passes the whole
 * response object to a chunk handler to store as one chunk, then empties the configured
 * clear-target lists. Reads delegate to the wrapped list, while every structural change other than
 * append throws UnsupportedOperationException, including removal through its iterators. add
 * decides when to flush: at or below the minimum record count it never flushes, and above it a
 * flush happens when the size reaches the maximum record count or when a Predictable response's
 * predicted length reaches the length budget. The first flush is tagged START and later ones
 * CONTINUED, and each store reads the current application, context and header from thread-bound
 * trace state.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.NestedRuntimeException;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.predict.Predictable;
import bxm.omm.root.IOmmObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkedResponseList<E> implements List<E> {

	private Logger logger = LoggerFactory.getLogger(ChunkedResponseList.class);
	
	/**
	 * The response is handed whole to the handler on each flush, and it is also the monitor that
	 * add and addAll lock on.
	 */
	private final IOmmObject response;
	/**
	 * The wrapped list that holds the elements; every read method delegates to it.
	 */
	private final List<E> elements;
	/**
	 * These lists are emptied after every store attempt, whether it succeeded or failed; null or
	 * empty means nothing is cleared.
	 */
	private final List<List<Object>> clearTarges;
	private final ChunkedResponseHandler chunkHandler;

	/**
	 * Fixed at construction: the predicted-length check in add runs only when the response
	 * implements Predictable.
	 */
	private final boolean predictable;
	private final long minChunkedRecordCount;
	private final long maxChunkedRecordCount;
	/**
	 * The handler's length limit, reduced once by the first element's predicted length, so the
	 * flush test fires one element early; for example, a limit of 10000 and a first element
	 * predicted at 200 leaves 9800.
	 */
	private long maxChunkedMessageLen;
	private long predictedElementLen;
	/**
	 * Set by the first add, so later elements never change the budget.
	 */
	private boolean elementPredicted = false;
	/**
	 * Stays false until a store returns normally; it picks START or CONTINUED for the next flush.
	 */
	private boolean started = false;

	/**
	 * The three limits are read from the handler once, so chunkHandler must not be null.
	 */
	public ChunkedResponseList(final IOmmObject response, final List<E> elements,
			final List<List<Object>> clearTargets, final ChunkedResponseHandler chunkHandler) {
		this.response = response;
		this.elements = elements;
		this.clearTarges = clearTargets;
		this.chunkHandler = chunkHandler;
		
		this.predictable = (response instanceof Predictable);
		this.maxChunkedMessageLen = chunkHandler.getMaxChunkMessageLength();
		this.minChunkedRecordCount = chunkHandler.getMinChunkRecordCount();
		this.maxChunkedRecordCount = chunkHandler.getMaxChunkRecordCount();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// Navigation delegates to the wrapped iterator, but remove is blocked so elements cannot
		// be dropped this way.
		final Iterator<E> iterator = elements.iterator();
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public E next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}
		};
	}

	@Override
	public Object[] toArray() {
		return elements.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return elements.toArray(a);
	}

	@Override
	public boolean add(E e) {
		
		// This first-element prediction runs outside the lock; a first element that is not
		// Predictable contributes 0 and leaves the budget unchanged.
		if(!elementPredicted) {
			this.predictedElementLen = (e instanceof Predictable) ? ((Predictable) e).predictMessageLength() : 0;
			this.maxChunkedMessageLen = maxChunkedMessageLen - predictedElementLen;
			elementPredicted = true;
		}
		
		boolean added = false;
		// Locking on the response keeps the size check, the length prediction and the store
		// consistent with other callers that synchronize on the same response.
		synchronized (response) {
			added = elements.add(e);
			// For example, with a minimum of 10 the first 10 adds return here without checking any
			// limit.
			if(elements.size() <= minChunkedRecordCount) {
				return added;
			}
			// Whether size drops after a flush depends on whether the elements list is among the
			// clear targets; if it is not, every later add at or above the maximum flushes again.
			if((elements.size() >= maxChunkedRecordCount) ||
					(predictable && ((Predictable)response).predictMessageLength() >= maxChunkedMessageLen)) {
				logger.debug("Chunked data is stored. it is triggerred storeChunkedResponse() method. " +
						"elements.size() [{}], maxChunkedRecordCount [{}], predictMessageLength() [{}], maxChunkedMessageLen [{}]", 
						new Object[] {elements.size(), maxChunkedRecordCount, 
								predictable ? ((Predictable)response).predictMessageLength() : 0L,
								maxChunkedMessageLen});
				// started is set only after the store returns, so if the store throws, the next
				// flush is again tagged START.
				storeChunkedResponse(!started ? ChunkedResponseHandler.ChunkOutputType.START
						: ChunkedResponseHandler.ChunkOutputType.CONTINUED);
				started = true;
			}
		}
		return added;
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return elements.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		// The lock is held across the whole batch, and add re-enters the same monitor. The method
		// returns false at the first element whose add fails, leaving the earlier elements added;
		// an empty collection returns true.
		boolean added = false;
		synchronized (response) {
			for(E element : c) {
				added = add(element);
				if(!added) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public int indexOf(Object o) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@Override
	public ListIterator<E> listIterator() {
		// Movement and index queries delegate, while set, add and remove throw.
		final ListIterator<E> listIterator = elements.listIterator();
		return new ListIterator<E>() {
			@Override
			public boolean hasNext() {
				return listIterator.hasNext();
			}

			@Override
			public E next() {
				return listIterator.next();
			}

			@Override
			public boolean hasPrevious() {
				return listIterator.hasPrevious();
			}

			@Override
			public E previous() {
				return listIterator.previous();
			}

			@Override
			public int nextIndex() {
				return listIterator.nextIndex();
			}

			@Override
			public int previousIndex() {
				return listIterator.previousIndex();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}

			@Override
			public void set(E e) {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}
		};
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		// Same as listIterator(), but starting at index; the wrapped list validates the index.
		final ListIterator<E> listIterator = elements.listIterator(index);
		return new ListIterator<E>() {
			@Override
			public boolean hasNext() {
				return listIterator.hasNext();
			}

			@Override
			public E next() {
				return listIterator.next();
			}

			@Override
			public boolean hasPrevious() {
				return listIterator.hasPrevious();
			}

			@Override
			public E previous() {
				return listIterator.previous();
			}

			@Override
			public int nextIndex() {
				return listIterator.nextIndex();
			}

			@Override
			public int previousIndex() {
				return listIterator.previousIndex();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}

			@Override
			public void set(E e) {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
			}
		};
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("not supported from ChunckedResponseList.");
	}

	@SuppressWarnings("unchecked")
	private void storeChunkedResponse(ChunkedResponseHandler.ChunkOutputType chunkType) {
		// The current application, context and header must all be bound to the thread. Each
		// missing one throws IllegalStateException before the try block, so in that case no clear
		// target is emptied.
		Application cApplication = null;
		if ((cApplication = ApplicationContextTrace.getCurrentApplication()) == null) {
			throw new IllegalStateException(
					"current application is not created.");
		}

		// An OMM_FLD marshaller is fetched from the factory and registered on the application
		// before it is passed to the handler.
		IBxmMarshaller marshaller = null;
		if (marshaller == null) {
			marshaller = BxmMarshallerFactory.newInstance().getMarshaller(
					BxmMarshallerFactory.Marshaller.OMM_FLD);
			cApplication.setMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD,
					marshaller);
		}

		Context context = ContextTrace.getCurrentContext();
		if(context == null) {
			throw new IllegalStateException("current context is not created.");
		}
		// The current context must be a ServiceTraceContextImpl, or this cast throws
		// ClassCastException.
		ContextHeader header = ((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).getContextHeader();
		if(header == null) {
			throw new IllegalStateException("current systemheader is not created.");
		}
		try {
			chunkHandler.storeChunkedResponse(context.getContainerName(), header, response, chunkType, marshaller);
		} catch (Throwable th) {
			logger.error("store chunked response failed.", th);
			throw new NestedRuntimeException("chunked reponse failed.", th);
		} finally {
			// This clearing runs in finally, so the accumulated data is dropped even when the
			// store fails.
			if(clearTarges != null && clearTarges.size() > 0) {
				for(List<?> target : clearTarges) {
					target.clear();
				}
			}
		}
	}
	
}
