/*
 * Serializes any object with Java serialization through a gzip stream and returns the compressed
 * bytes.
 */
package ca.ralvivio.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java serialization of an object, gzip-compressed.
 */
public class ByteSerialiser {

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(object);
		// Closing before toByteArray is needed because the gzip stream writes its trailer on
		// close; without it the bytes would be an incomplete gzip stream.
		out.close();
		return bytes.toByteArray();
	}
}
