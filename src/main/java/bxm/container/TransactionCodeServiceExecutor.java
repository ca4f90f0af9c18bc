/*
 * Declares static entry points for calling a service by transaction code in three shapes: a
 * synchronous call returning a caller-chosen result type, a fire-and-forget asynchronous call
 * bounded by a timeout, and an asynchronous call that returns an AsyncResponse. Each shape has two
 * overloads, the second adding a newTran flag. The methods share no state and need no call order,
 * because every body here only throws UnsupportedOperationException.
 */
package bxm.container;

import bxm.app.ApplicationException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.instance.NestedRuntimeException;

/**
 * 트랜잭션 코드를 기반으로 서비스를 호출하는 유틸리티 클래스입니다.
 * <p>
 * 본 클래스의 메소드는 구현을 제공하지 않으며 {@link UnsupportedOperationException} 을 던집니다.
 * 실제 호출 기능은 본 클래스를 상속한 구현 클래스에서 제공해야 합니다.
 * </p>
 */
public class TransactionCodeServiceExecutor {

		
		/**
		 * The result type S is bound by inference at the call site, so the caller writes no cast.
		 */
		public static <R, S> S execute(String trxCd, R serviceArg) throws NestedRuntimeException, ApplicationException{
			throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
		}
		
		public static <R, S> S execute(String trxCd, R serviceArg, boolean newTran) throws NestedRuntimeException, ApplicationException{
		  throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
		}
	
		/**
		 * Returns void, so the caller gets no result back; ResourceTimedOutException is declared
		 * alongside the long timeout.
		 */
		public static <R> void executeAsync(String trxCd, R serviceArg, long timeout) throws ResourceTimedOutException,
		                                                                    NestedRuntimeException, ApplicationException{
		  throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
		}			
		
    public static <R> void executeAsync(String trxCd, R serviceArg, long timeout, boolean newTran) throws ResourceTimedOutException,
                                                                    NestedRuntimeException, ApplicationException{
      throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
    }
    
    /**
     * Unlike executeAsync, this form returns an AsyncResponse parameterised by the result type S
     * instead of void.
     */
    public static <R, S> AsyncResponse<S> executeAsyncForWait(String trxCd, R serviceArg, long timeout) throws ResourceTimedOutException,
                                                                    NestedRuntimeException, ApplicationException{
      throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
    }
    
    public static <R, S> AsyncResponse<S> executeAsyncForWait(String trxCd, R serviceArg, long timeout, boolean newTran) throws ResourceTimedOutException,
                                                                      NestedRuntimeException, ApplicationException{
      throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
    }
}
