/*
 * Stand-in for media3's condition variable (AndroidX media3, not served here): the platform's
 * ConditionVariable, whose open() WorkerTask calls.
 */
package util;

public class Condition extends android.os.ConditionVariable {
}
