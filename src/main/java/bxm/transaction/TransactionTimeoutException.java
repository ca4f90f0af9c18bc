package bxm.transaction;

/**
 * 트랜잭션이 타임아웃 발생시 트랜잭션 중에 발생되는 예외이다. <br>
 * 이 예외는 TransactionException을 상속하고 있기 때문에 언체크드 예외이다.
 * 
 */
public class TransactionTimeoutException extends TransactionException
{

	private static final long serialVersionUID = 3240430003929462509L;

	/**
   * Constructor for TransactionTimeoutException.
   *
   */
  public TransactionTimeoutException(String msg)
  {
	  // Inherits TransactionException's equals and hashCode, so two timeouts with the same message
	  // and cause are equal.
	  super(msg);
  }

  
  /**
   * Constructor for TransactionTimeoutException.
   *
   */
  public TransactionTimeoutException(String msg, Throwable cause)
  {
  	super(msg, cause);
  }
  
}
