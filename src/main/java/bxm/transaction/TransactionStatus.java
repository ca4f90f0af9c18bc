package bxm.transaction;

/**
 * After the work, the factory contexts read isCompleted and isRollbackOnly to choose between doing
 * nothing, rollback and commit.
 */
public interface TransactionStatus extends SavepointManager {

	/**
	 * 트랜잭션이 새로 시작된 트랜잭션인지
	 */
	public boolean isNewTransaction();

	/**
	 * 스레드에 세이브포인트가 생성된 상태에서 Nested 트랜잭션을 실행할 경우 <br/>
	 * <br>
	 * 해당 트랜잭션이 세이브포인트에 의해 실행된 Nested 트랜잭션이면 세이브포인트가 생성된다.
	 */
	public boolean hasSavepoint();

	/**
	 * 롤백 전용 트랜잭션으로 설정
	 */
	public void setRollbackOnly();

	public void flush();

	/**
	 * 트랜잭션이 완료되었는지 여부
	 */
	public boolean isCompleted();

	/**
	 * 롤백 전용 트랜잭션 여부
	 */
	public boolean isRollbackOnly();

}
