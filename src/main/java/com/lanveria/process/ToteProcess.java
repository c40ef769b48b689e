/*
 * Collects a child JVM's command through chained setters, then start() launches it and reads its
 * standard output on the calling thread until a line holds the marker. Afterwards monitorStream()
 * hands the same reader to a daemon thread that keeps echoing, and shutDown() writes a line to the
 * child's standard input and blocks until the child exits. process and output are set only by
 * start(), so isRunning(), monitorStream() and shutDown() rely on it having run.
 */
package com.lanveria.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches a class's main in a new JVM, waits for a marker on its standard output, and steers it
 * through its standard input.
 */
public class ToteProcess {

  private final String className;
  /**
   * start() passes this as the -cp value, so one of the classPath methods should be called before
   * it.
   */
  private String classPath;
  // Unrecognized options, such as -XX:MaxPermSize on a current JVM, are skipped rather than fatal.
  private final List<String> javaOpts = new ArrayList<String>(Arrays.asList("-XX:+IgnoreUnrecognizedVMOptions"));
  /**
   * Every string contains the empty string, so with no marker set, start() returns after the
   * child's first output line.
   */
  private String condition = "";

  private Process process;
  private BufferedReader output;

  private ToteProcess(String className) {
    this.className = className;
  }

  /**
   * A command that runs the class's main in a new JVM, with this JVM's own java.
   */
  public static ToteProcess initializeJava(String className) {
    return new ToteProcess(className);
  }

  /**
   * Runs the child with this JVM's own class path.
   */
  public ToteProcess classPath() {
    return classPath(System.getProperty("java.class.path"));
  }

  public ToteProcess classPath(String cp) {
    classPath = cp;
    return this;
  }

  /**
   * JVM options, separated by spaces.
   */
  public ToteProcess java_opts(String opts) {
    // Trims, then splits on runs of whitespace, so " -Xmx512m  -Dx=1 " adds -Xmx512m and -Dx=1
    // after the default option.
    javaOpts.addAll(Arrays.asList(opts.trim().split("\\s+")));
    return this;
  }

  /**
   * start() returns once a line of the child's standard output contains this marker.
   */
  public ToteProcess onCondition(String marker) {
    condition = marker;
    return this;
  }

  /**
   * Starts the child and echoes its output here until a line contains the marker; throws when the
   * child ends first. Its standard error goes straight to this JVM's.
   */
  public ToteProcess start() throws IOException {
    List<String> command = new ArrayList<String>();
    // Uses the java launcher under this JVM's java.home, so the child runs on the same Java
    // installation.
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(javaOpts);
    command.add("-cp");
    command.add(classPath);
    command.add(className);
    process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = output.readLine()) != null) {
      System.out.println(line);
      if (line.contains(condition)) {
        return this;
      }
    }
    // End of stream means the child closed its output, usually by exiting, before any line
    // contained the marker.
    throw new IOException(className + " ended before it printed \"" + condition + "\"");
  }

  /**
   * Echoes the child's further output here, on a background thread.
   */
  public void monitorStream() {
    Thread monitor = new Thread() {
      public void run() {
        try {
          String line;
          while ((line = output.readLine()) != null) {
            System.out.println(line);
          }
        } catch (IOException e) {
          System.out.println("stopped reading the process output: " + e);
        }
      }
    };
    // As a daemon, it does not keep this JVM alive; readLine() returns null once the child closes
    // its output, which ends the loop.
    monitor.setDaemon(true);
    monitor.start();
  }

  public boolean isRunning() {
    return process.isAlive();
  }

  /**
   * Writes the message to the child's standard input and waits until it has exited.
   */
  public void shutDown(String message) {
    try {
      OutputStream input = process.getOutputStream();
      input.write((message + "\n").getBytes());
      input.flush();
      process.waitFor();
    } catch (Exception e) {
      System.out.println("problem shutting down " + className + ": " + e);
    }
  }
}
