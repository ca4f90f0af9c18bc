/*
 * Empty public class in package t1, with no fields or methods.
 */
package t1;

public class T1 {
}
