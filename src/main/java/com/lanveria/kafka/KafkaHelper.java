/*
 * Runs a ToteKafka broker either inside this JVM or in a child JVM that runs this class's main,
 * and the two sides coordinate through short text markers. In the child, main starts the broker
 * and prints " _z_". It then watches standard input: it answers " _a_" with " _y_", and on " _c_"
 * it stops the broker and exits. The parent keeps the ToteProcess handle from openKafka and gives
 * it the " _c_" marker when closeZoo runs. All state is static, so a JVM holds at most one broker.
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
public class KafkaHelper {

  private final static Logger logger = LoggerFactory.getLogger(KafkaHelper.class);

  /**
   * Handle to the child JVM from openKafka; null when the broker runs in this JVM or after
   * closeZoo has dropped the child.
   */
  private static ToteProcess zooProcess;

  public static void main(String[] args) throws Exception {
    KafkaHelper.startZoo();
    KafkaHelper.monitorClosing();
    System.out.println("Main");
  }


  /**
   * Keeps repeated startZoo calls from building a second broker; closeZoo always clears it, even
   * when nothing was running.
   */
  static boolean zooOpen = false;
  static ToteKafka kafka;

  public static void monitorClosing() {
    Thread zooEntrance = new Thread() {

      public void run() {
        try {
          InputStream i = System.in;
          String message = "";
          boolean isAlive = true;
          while (isAlive) {
            // Checking available() keeps the loop out of a blocking read(), so each idle pass
            // sleeps 500 ms and checks again.
            if (i.available() == 0) {
              try {
                Thread.sleep(500);
              } catch (Exception e) {
                System.out.println("tried to sleep while waiting for message from zoo overseer.");
              }
              continue;
            }

            try {
              // Characters pile up in message one per pass, and only the " _a_" branch clears it,
              // so text read before a marker stays in the buffer.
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
        // Reached after " _c_" or after any exception or error in the loop; System.exit(0) then
        // ends the whole JVM.
        KafkaHelper.shutTheDoors();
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
      kafka = ToteKafka.build();
      kafka.start();

      System.out.println(" _z_");
    }
  }

  public static void closeZoo() {
    // A child process takes priority: it gets the close marker and is forgotten. The in-process
    // broker is stopped only when there is no child and startZoo has run.
    if (zooProcess != null) {
      System.out.println("trying to close kafka.");
      zooProcess.shutDown(" _c_");
      zooProcess = null;
    } else {
      if (zooOpen) {
        System.out.println("told to close kafka.");
        kafka.stop();
      }
    }
    zooOpen = false;
  }

  public static boolean areDoorsOpen() {
    boolean stillRunning = false;
    // Reports only on a child JVM, so it returns false when the broker runs in this JVM.
    if (zooProcess != null) {
      System.out.println("checking to see if doors are open.");
      stillRunning = zooProcess.isRunning();
    }
    return stillRunning;
  }

  public static void shutTheDoors() {
    System.out.println("told to close the zoo.");
    if (kafka != null) {
      kafka.stop();
    }
  }


  static public void resetTopics(boolean secure) {
    // Topic names are read from ZooKeeper at localhost:2181 before the restart, and each is then
    // created again with one partition and replication factor 1.
    List<String> topicSeq = KafkaTopicHelper.getTopics(secure);
    closeZoo();
    startZoo();

    Iterator<String> topics = topicSeq.iterator();
    while (topics.hasNext()) {
      KafkaTopicHelper.generateTopic(topics.next());
    }
  }


  public static void openKafka() throws Exception {
    zooProcess = ToteProcess.initializeJava(KafkaHelper.class.getCanonicalName())
        .classPath()
        .onCondition("_z_")
        .start();
  }

  public static void openKafka(String cp) throws Exception {

    zooProcess = ToteProcess.initializeJava(KafkaHelper.class.getCanonicalName())
        .classPath(cp)
        .onCondition(" _z_")
        .start();
    // Only this overload calls monitorStream on the new process.
    zooProcess.monitorStream();
  }

}
