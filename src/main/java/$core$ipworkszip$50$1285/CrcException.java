/*
 * An IOException subclass that carries an optional detail message.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class CrcException extends IOException {
	public CrcException(String message) {
		super(message);
	}

	public CrcException() {
	}
}
