package com.sydedex.mapapi.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte helpers of the protobuf protocol; numbers are big-endian.
 */
public class ByteUtil {

	/**
	 * The head that precedes a request's protobuf body: the service code in 4 bytes.
	 */
	public static byte[] getRequestHead(int serviceCode) {
		// e.g. 0x01020304 gives {1, 2, 3, 4}; bytesToInt reverses it.
		return new byte[] { (byte) (serviceCode >>> 24), (byte) (serviceCode >>> 16),
				(byte) (serviceCode >>> 8), (byte) serviceCode };
	}

	public static int bytesToInt(byte[] bytes) {
		// The masks undo sign extension of bytes above 0x7f; only the first four bytes are read,
		// and fewer throws.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8)
				| (bytes[3] & 0xff);
	}

	public static byte[] readStream(InputStream stream) throws SydeDexException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			// Leaves the stream open; the caller closes it.
			for (int n; (n = stream.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new SydeDexException("IO 操作异常 - IOException");
		}
		return out.toByteArray();
	}
}
