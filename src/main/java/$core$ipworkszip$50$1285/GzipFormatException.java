/*
 * An IOException subclass that holds an optional message and nothing more.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class GzipFormatException extends IOException {
	public GzipFormatException(String message) {
		super(message);
	}

	public GzipFormatException() {
	}
}
