/*
 * Runs shell commands through ForkECios with a time limit and checks how check decides. Required
 * output is given as groups of lines. An error map turns a matched output line into a message. A
 * non-zero exit fails even when the required output is present. A timeout stops a long command.
 */
package torvilix.common.technical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForkECiosTest {
  private static ForkECios _run(String script) throws IOException {
    // Wraps the script in sh -c and starts it with a 10000 ms limit.
    final ForkECios exec = new ForkECios(new String[] { "sh", "-c", script });
    exec.start(10000);
    return exec;
  }

  @Test
  void requiredOutputInTheWorkingDirectory(@TempDir Path dir) throws IOException {
    final ForkECios exec = new ForkECios(null, dir.toString(), new String[] { "sh", "-c", "pwd; echo BEGIN CERTIFICATE; echo END CERTIFICATE" });
    exec.start(10000);
    assertTrue(exec.check(new String[][] { { "BEGIN CERTIFICATE", "END CERTIFICATE" } }, null));
    // The first line of getMessage is the pwd output, compared with the canonical form of the temp
    // directory.
    assertEquals(new File(dir.toString()).getCanonicalPath(), exec.getMessage().split("\n")[0]);
    assertFalse(exec.check(new String[][] { { "BEGIN CERTIFICATE", "SCOMPLETE: done" } }, null));
    // When a required line is missing, check gives false and getError begins with "Unexpected
    // output".
    assertTrue(exec.getError().startsWith("Unexpected output"));
  }

  @Test
  void errorMapGivesTheMessage() throws IOException {
    final ForkECios exec = _run("echo SCOMPLETE: done; echo 'Error retrieving files: error' >&2");
    // Each error-map pair is the text to look for, then the message to report. Only the second
    // text appears, on stderr, so its message "no error" is reported. check is false even though
    // SCOMPLETE was printed.
    assertFalse(exec.check(new String[][] { { "SCOMPLETE: done" } }, new String[][] { { "Error retrieving files: output", "no output" }, { "Error retrieving files: error", "no error" } }));
    assertEquals("no error", exec.getError());
  }

  @Test
  void exitCodeFails() throws IOException {
    final ForkECios exec = _run("echo Submitted batch job 12; echo 'queue down' >&2; exit 3");
    assertFalse(exec.check());
    assertFalse(exec.check(new String[][] { { "Submitted batch job" } }, null));
    // With exit code 3, both forms of check fail, and getError holds the stderr text.
    assertEquals("queue down", exec.getError());
  }

  @Test
  void timeoutKills() {
    final long start = System.currentTimeMillis();
    final ForkECios exec = new ForkECios(new String[] { "sh", "-c", "sleep 30; echo late" });
    // The 300 ms limit ends the 30 second sleep with an IOException. The elapsed-time check below
    // shows the process did not run on.
    assertThrows(IOException.class, () -> exec.start(300));
    assertTrue(System.currentTimeMillis() - start < 5000);
    // "late" is never printed, so the collected output is empty.
    assertEquals("", exec.getMessage());
  }
}
