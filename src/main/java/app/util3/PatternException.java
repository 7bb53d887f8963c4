/*
 * Unchecked exception with no fields or message of its own, so callers need not declare it.
 */
package app.util3;

public class PatternException extends RuntimeException
{
}
