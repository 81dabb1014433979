/*
 * Tests both createNNfile overloads. The one that takes a Config returns
 * rawDataDir/source_docs/<unitId>.xml and creates that directory. The three-argument one writes
 * UTF-8 content: with true it writes to the given path, and with false to the same name under
 * commented_docs. A unit id built from nanoTime keeps runs from colliding.
 */
package feedback;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Test;

/** ProcessResult.createNNfile keeps a record under the configured rawDataDir. */
public class ProcessResultTest {

	@Test
	public void createNNfileWritesTheOriginalAndTheCommentedRecord() throws Exception {
		Config config = new Config(Logger.getLogger(ProcessResultTest.class));
		String unitId = "U-" + System.nanoTime();
		ProcessResult pr = new ProcessResult(Logger.getLogger(ProcessResultTest.class), 1, "url", "ds", "src", unitId);
		String name = pr.createNNfile(config, "");
		assertEquals(config.getRawDataDir() + "/source_docs/" + unitId + ".xml", name);
		assertTrue(new File(name).getParentFile().isDirectory());

		// With true, the given path comes back unchanged. The check of its content further down
		// shows that the file was written.
		assertEquals(name, pr.createNNfile("<r>\u00e9</r>", name, true));
		String commented = pr.createNNfile("<r>\u00e8</r>", name, false);
		assertEquals(config.getRawDataDir() + "/commented_docs/" + unitId + ".xml", commented);
		assertEquals("<r>\u00e9</r>", new String(Files.readAllBytes(new File(name).toPath()), "UTF-8"));
		assertEquals("<r>\u00e8</r>", new String(Files.readAllBytes(new File(commented).toPath()), "UTF-8"));
	}
}
