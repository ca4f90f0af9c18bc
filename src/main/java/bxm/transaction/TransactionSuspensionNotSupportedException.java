package bxm.transaction;

/**
 * 
 * 트랜잭션 일시정지를 지원하지 않는 트랜잭션 매니저가 일시 정지를 사용할경우 발생되는 예외
 *
 */
public class TransactionSuspensionNotSupportedException extends CannotCreateTransactionException 
{
	private static final long serialVersionUID = 2292467037164400952L;

	/**
	 * As a CannotCreateTransactionException, it is caught by any handler written for that type.
	 */
	public TransactionSuspensionNotSupportedException(String message) 
	{
		super(message);
	}

	public TransactionSuspensionNotSupportedException(String message,
			Throwable cause) 
	{
		super(message, cause);
	}

}
