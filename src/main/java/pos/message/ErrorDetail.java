/*
 * Carries one public message string, read and written directly without accessors.
 */
package pos.message;

public class ErrorDetail {

	public String message;

}
