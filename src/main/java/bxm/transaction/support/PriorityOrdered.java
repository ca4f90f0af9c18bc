package bxm.transaction.support;

/**
 * bxm/transaction/support/PriorityOrdered.java
 */
public interface PriorityOrdered extends Ordered {
}
