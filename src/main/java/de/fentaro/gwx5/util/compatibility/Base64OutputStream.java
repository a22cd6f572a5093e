package de.fentaro.gwx5.util.compatibility;

import java.io.OutputStream;

/**
 * A stream that Base64-encodes (encode true) or decodes (encode false) what is written to it and
 * passes the result to out; flags as in android.util.Base64. The platform class has this
 * constructor, but the public SDK hides it.
 */
public class Base64OutputStream extends android.util.Base64OutputStream {

	public Base64OutputStream(OutputStream out, int flags, boolean encode) {
		super(out, flags, encode);
	}
}
