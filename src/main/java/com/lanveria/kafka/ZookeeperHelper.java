/*
 * Runs the embedded ToteZookeeper either in this JVM or in a child JVM that runs this class's
 * main, coordinated through text markers. The child prints " _z_" once the server answers and
 * replies " _y_" to " _a_". On " _c_" the child closes the zoo and exits. closeZoo sends " _c_" to
 * a child started by openZoo; otherwise it closes the in-process server.
 */
package com.lanveria.kafka;

import com.lanveria.process.ToteProcess;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for building and managing a zoo.
 */
public class ZookeeperHelper {

  private final static Logger logger = LoggerFactory.getLogger(ZookeeperHelper.class);

  /**
   * Child JVM handle from openZoo; null when no child is running.
   */
  private static ToteProcess zooProcess;

  public static void main(String[] args) throws Exception {
    ZookeeperHelper.startZoo();
    ZookeeperHelper.monitorClosing();
    System.out.println("Main");
  }


  static boolean zooOpen = false;
  static ToteZookeeper zoo;

  public static void monitorClosing() {
    Thread zooEntrance = new Thread() {

      public void run() {
        try {
          InputStream i = System.in;
          String message = "";
          boolean isAlive = true;
          while (isAlive) {
            // Polls standard input without blocking, sleeping 500 ms while nothing is available.
            if (i.available() == 0) {
              try {
                Thread.sleep(500);
              } catch (Exception e) {
                System.out.println("tried to sleep while waiting for message from zoo overseer.");
              }
              continue;
            }

            try {
              message = message + (char) i.read();
            } catch (Exception e) {
              System.out.println("error reading inputstream (" + message + "):" + e);
            }

            try {
              if (!message.contains(" _")) {
                Thread.sleep(500);
              } else {
                if (message.contains(" _c_")) {
                  isAlive = false;
                } else {
                  if (message.contains(" _a_")) {
                    message = "";
                    System.out.println(" _y_");
                  }
                }

              }
            } catch (Exception e) {
              System.out.println("Problem trying to sleep: " + e);
            }

          }

        } catch (Exception e) {
          System.out.println("exception monitoring input stream: " + e);
        } catch (Error e) {
          System.out.println("error stopping zooKeeper: " + e);
        }
        // Reached on " _c_" or on any failure in the loop; System.exit(0) then ends the JVM.
        ZookeeperHelper.shutTheDoors();
        System.out.println("zoo now closed");
        System.exit(0);
      }
    };
    zooEntrance.start();
  }


  public static void startZoo() {
    if (!zooOpen) {
      zooOpen = true;
      System.out.println("trying to start up the zoo.");
      zoo = ToteZookeeper.build();
      zoo.openZoo();

      // Printed only after openZoo returns, which waits for a "stat" reply, so anyone waiting for
      // this marker sees a serving ZooKeeper.
      System.out.println(" _z_");
    }
  }

  public static void closeZoo() {
    // A child is told to close with " _c_" and dropped; otherwise the in-process server is closed
    // only if startZoo ran.
    if (zooProcess != null) {
      System.out.println("trying to close the zoo.");
      zooProcess.shutDown(" _c_");
      zooProcess = null;
    } else {
      if (zooOpen) {
        System.out.println("told to close the zoo.");
        zoo.closeZoo();
      }
    }
    zooOpen = false;
  }

  public static boolean areDoorsOpen() {
    boolean stillRunning = false;
    if (zooProcess != null) {
      System.out.println("checking to see if doors are open.");
      stillRunning = zooProcess.isRunning();
    }
    return stillRunning;
  }

  public static void shutTheDoors() {
    System.out.println("told to close the zoo.");
    if (zoo != null) {
      zoo.closeZoo();
    }
  }

  public static void waitForZoo(int waitInSeconds) {
    // Does nothing when no server was started in this JVM.
    if (zoo != null) {
      zoo.doWait(waitInSeconds);
    }
  }


  static public void resetTopics(boolean secure) {
    // Topic names must be read before the restart. startZoo rebuilds ToteZookeeper, and its build
    // deletes the data directory, so each topic is then created again. A child zoo closed here is
    // replaced by one running in this JVM.
    List<String> topicSeq = KafkaTopicHelper.getTopics(secure);
    closeZoo();
    startZoo();

    Iterator<String> topics = topicSeq.iterator();
    while (topics.hasNext()) {
      KafkaTopicHelper.generateTopic(topics.next());
    }
  }


  public static void openZoo() throws Exception {
    zooProcess = ToteProcess.initializeJava(ZookeeperHelper.class.getCanonicalName())
        .classPath()
        .onCondition("_z_")
        .start();
    // Sends "stat" to port 2181 right after start and prints the reply; an IOException propagates
    // if nothing accepts the connection.
    System.out.println("STARTED?\n" + ToteZookeeper.send4LetterWord("localhost", Integer.parseInt(ToteZookeeper.DEFAULT_PORT), "stat"));
  }

  public static void openZoo(String cp) throws Exception {

    zooProcess = ToteProcess.initializeJava(ZookeeperHelper.class.getCanonicalName())
        .java_opts("-XX:MaxPermSize=2048")
        .classPath(cp)
        .onCondition(" _z_")
        .start();
    zooProcess.monitorStream();
  }

}
