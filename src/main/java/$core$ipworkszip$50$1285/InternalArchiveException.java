/*
 * An IOException subclass that carries an optional detail message, nothing else.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class InternalArchiveException extends IOException {
	public InternalArchiveException(String message) {
		super(message);
	}

	public InternalArchiveException() {
	}
}
