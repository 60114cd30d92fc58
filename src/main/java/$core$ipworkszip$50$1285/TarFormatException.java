/*
 * Raised when a tar header field is malformed, such as non-octal data in a numeric field.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class TarFormatException extends IOException {
	public TarFormatException(String message) {
		super(message);
	}

	public TarFormatException() {
	}
}
