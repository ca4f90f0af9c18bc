package bxm.container;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.instance.ServiceOperationTimedOutException;

public class Operationcontext {
	
	/**
	 * 현재 오퍼레이션 수행 가능 잔여 시간을 initialized ContextTrace로 부터 조회하여 음수값이 발생될 경우 타임아웃 예외를 발생시킨다.
	 * if ContextTrace has not been initialized or forced-timeout or operation start time is not positive,
	 * 	return would be '-1' also.
	 * @return Remaining timeout in millis
	 */
	public static long checkRemainTimeout() {
		Context trctx = ContextTrace.getCurrentContext();
		long frcdTimeOut = -1;
		long opStartedTime = -1;
		if (trctx != null && (frcdTimeOut = trctx.getForcedTimeout()) > 0 && (opStartedTime = trctx.getOperationStartedTime()) > 0) {
			frcdTimeOut = frcdTimeOut - (System.currentTimeMillis() - opStartedTime);
			if(frcdTimeOut < 0) {
				throw new ServiceOperationTimedOutException(trctx.getServiceName(), 
						trctx.getServiceOperationName(),
						(int) trctx.getForcedTimeout(),
						"TimeOut occurred while processing Operation [" + trctx.getServiceOperationName() + "] of Service [" + trctx.getServiceName() + "]. ");
			}
			return frcdTimeOut;
		} else {
			return -1;
		}
	}
	
	/**
	 * 현재 오퍼레이션 수행 가능 잔여 시간을 인자로 전달받은 context로 부터 조회하여 음수값이 발생될 경우 타임아웃 예외를 발생시킨다.
	 * if forced-timeout or operation start time is not positive or `context` param is null,
	 * 	return would be '-1' also.
	 * @return Remaining timeout in millis
	 */
	public static long checkRemainTimeout(Context trctx) {
		long frcdTimeOut = -1;
		long opStartedTime = -1;
		if (trctx != null && (frcdTimeOut = trctx.getForcedTimeout()) > 0 && (opStartedTime = trctx.getOperationStartedTime()) > 0) {
			frcdTimeOut = frcdTimeOut - (System.currentTimeMillis() - opStartedTime);
			if(frcdTimeOut < 0) {
				throw new ServiceOperationTimedOutException(trctx.getServiceName(), 
						trctx.getServiceOperationName(),
						(int) trctx.getForcedTimeout(),
						"TimeOut occurred while processing Operation [" + trctx.getServiceOperationName() + "] of Service [" + trctx.getServiceName() + "]. ");
			}
			return frcdTimeOut;
		} else {
			return -1;
		}
	}
	
}
