/*
 * Checks the ZooKeeper helper in this JVM, in a child JVM and as a main program steered by
 * markers, and supplies zooServing() and runProgram(), which the broker tests reuse. zooServing()
 * counts the server as up when the ruok four-letter word on localhost:2181 gets an answer starting
 * with imok. runProgram() runs a helper's main with this JVM's java and class path and answers
 * each of its two markers through standard input.
 */
package com.lanveria.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ZookeeperHelperTest {

  static boolean zooServing() {
    try {
      return ToteZookeeper.send4LetterWord("localhost", 2181, "ruok").startsWith("imok");
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Runs a helper's main as its users do, and steers it with the markers on its standard streams.
   */
  static void runProgram(Class<?> program) throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), program.getName())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    OutputStream input = process.getOutputStream();
    readUntil(output, " _z_");
    // Each reply ends in a newline so the child, reading lines, receives it, and flush() sends it
    // before this thread blocks reading again.
    input.write(" _a_\n".getBytes());
    input.flush();
    readUntil(output, " _y_");
    input.write(" _c_\n".getBytes());
    input.flush();
    // The timed waitFor returns false if the child is still alive after 60 seconds, so a child
    // that ignores the closing marker fails here instead of hanging; it must also exit with status
    // 0.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
  }

  private static void readUntil(BufferedReader output, String marker) throws IOException {
    String line;
    while ((line = output.readLine()) != null) {
      if (line.contains(marker)) {
        return;
      }
    }
    // End of stream without the marker means the child ended early, and fail() turns that into a
    // test failure.
    fail("the program ended before it printed " + marker);
  }

  @Test
  public void programAnswersAndClosesOnMarkers() throws Exception {
    runProgram(ZookeeperHelper.class);
    assertFalse(zooServing());
  }

  @Test
  public void zooInThisJvmStartsOnAWipedDirectoryAndCloses() throws Exception {
    File stale = new File(ToteZookeeper.DEFAULT_LOG_DIR, "stale");
    // A stray file in the zoo's directory lets the test confirm that startZoo() wipes it.
    stale.getParentFile().mkdirs();
    stale.createNewFile();
    ZookeeperHelper.closeZoo(); // not open: nothing to close
    ZookeeperHelper.startZoo();
    ToteZookeeper zoo = ZookeeperHelper.zoo;
    ZookeeperHelper.startZoo(); // already open: no second zoo
    assertSame(zoo, ZookeeperHelper.zoo);
    assertFalse(stale.exists());
    assertTrue(zooServing());
    assertFalse(ZookeeperHelper.areDoorsOpen()); // no child launched
    ZookeeperHelper.shutTheDoors();
    assertFalse(zooServing());
    ZookeeperHelper.closeZoo();
  }

  @Test
  public void readinessProbeKeepsPollingThroughARefusedStat() throws Exception {
    final boolean[] started = {false};
    // A one-element array lets the lambda store a result that this thread reads after join().
    Thread probe = new Thread(() -> started[0] = new ToteZookeeper().started());
    probe.start();
    Thread.sleep(1000); // nothing listens yet, so the first stat is refused
    ZookeeperHelper.startZoo();
    try {
      probe.join(30000);
      // join waits at most 30 seconds; if the probe is still polling by then, the flag is still
      // false and the assertion fails.
      assertTrue(started[0]);
    } finally {
      ZookeeperHelper.closeZoo();
    }
  }

  @Test
  public void waitForZooReturnsOnceTheZooServes() {
    ZookeeperHelper.startZoo();
    try {
      long start = System.currentTimeMillis();
      ZookeeperHelper.waitForZoo(10);
      // Finishing in under 5000 ms shows that waitForZoo(10) returns promptly when the zoo is
      // already serving.
      assertTrue(System.currentTimeMillis() - start < 5000);
    } finally {
      ZookeeperHelper.closeZoo();
    }
    assertFalse(zooServing());
  }

  @Test
  public void zooInAChildJvmStartsAndClosesOnItsMarker() throws Exception {
    ZookeeperHelper.openZoo();
    assertTrue(ZookeeperHelper.areDoorsOpen());
    assertTrue(zooServing());
    ZookeeperHelper.closeZoo();
    assertFalse(zooServing());

    ZookeeperHelper.openZoo(System.getProperty("java.class.path"));
    assertTrue(zooServing());
    ZookeeperHelper.closeZoo();
    assertFalse(zooServing());
  }
}
