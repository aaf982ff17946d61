/*
 * Checks that StreamGobbler reads both output pipes of a process, so the process is not blocked by
 * a full error pipe.
 */
package ca.ralvivio.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class StreamGobblerTest {

	@Test
	void aProcessThatFillsItsErrorPipeFirstIsReadWhole() throws Exception {
		// The process writes 20000 lines of "err\n" (80000 bytes) to stderr before it writes
		// anything to stdout. That is more than a usual pipe buffer holds.
		Process process = new ProcessBuilder("sh", "-c", "yes err | head -n 20000 >&2; echo out").start();
		StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), process.getErrorStream());
		try {
			gobbler.start();
			gobbler.join(10000);

			assertFalse(gobbler.isAlive());
			// 20000 error lines plus one stdout line make 20001. The stdout line comes first in
			// the list.
			assertEquals(20001, gobbler.stringInStringArr.size());
			assertEquals("out", gobbler.stringInStringArr.get(0));
		} finally {
			process.destroy();
		}
	}
}
