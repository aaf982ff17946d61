package ca.ralvivio.launcher3.download;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A channel that reads through another one; downloads extend it to follow each read.
 */
public class MyReadableByteChannel implements ReadableByteChannel {
	private final ReadableByteChannel channel;

	public MyReadableByteChannel(ReadableByteChannel channel) {
		this.channel = channel;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return channel.read(dst);
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
