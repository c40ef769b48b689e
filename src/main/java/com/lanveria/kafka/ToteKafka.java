/*
 * Holds one broker with fixed settings. build() empties its log directory and returns it
 * unstarted, start() makes a KafkaServer from createProperties() and starts it, and stop() shuts
 * that same server down. The server field links start() to stop(), so they must run in that order,
 * and a ZooKeeper has to be serving at the zookeeper.connect address before start().
 */
package com.lanveria.kafka;

import com.lanveria.utils.files.delete.Delete;

import java.util.Properties;

import kafka.metrics.KafkaMetricsReporter;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.Seq$;

/**
 * Responsible for building a Kafka broker with its own log directory that can then be started and stopped.
 */
public class ToteKafka {

  private final Logger LOG = LoggerFactory.getLogger(this.getClass());

  public static final String DEFAULT_PORT = "9092";
  public static final String DEFAULT_LOG_DIR = "/temp/embedded/kafka";

  /**
   * Null until start() assigns it; stop() acts on the last server that start() made.
   */
  KafkaServer server;

  /**
   * builds properties for broker 0 on localhost, registered in the zookeeper on
   * ToteZookeeper.DEFAULT_PORT. With a single broker, the internal topics keep one replica.
   */
  private Properties createProperties() {
    Properties properties = new Properties();
    properties.put("broker.id", "0");
    properties.put("zookeeper.connect", "localhost:" + ToteZookeeper.DEFAULT_PORT);
    properties.put("listeners", "PLAINTEXT://localhost:" + DEFAULT_PORT);
    properties.put("log.dirs", DEFAULT_LOG_DIR);
    properties.put("offsets.topic.replication.factor", "1");
    properties.put("transaction.state.log.replication.factor", "1");
    properties.put("transaction.state.log.min.isr", "1");
    return properties;
  }

  /**
   * builds kafka in the DEFAULT directory. Note that this will delete the files each time!
   */
  public static ToteKafka build() {
    ToteKafka kafka = new ToteKafka();
    try {
      kafka.LOG.info("building kafka: " + ToteKafka.DEFAULT_LOG_DIR);
      // Removing the directory means each build begins without topics or offsets from an earlier
      // run; a failure is only logged, and the instance is still returned.
      new Delete().file(DEFAULT_LOG_DIR);
      kafka.LOG.debug("deleted.");
    } catch (Exception e) {
      kafka.LOG.error("error building kafka: " + e);
    }

    return kafka;
  }

  /**
   * Starts the broker in this JVM; returns once it serves.
   */
  public void start() {
    // Time.SYSTEM gives the broker the real clock, and the empty Option and Seq leave out the
    // optional thread-name prefix and any metrics reporters.
    server = new KafkaServer(KafkaConfig.fromProps(createProperties()), Time.SYSTEM, Option.<String>empty(),
        Seq$.MODULE$.<KafkaMetricsReporter>empty());
    server.startup();
    System.out.println("kafka opened");
  }

  /**
   * Shuts the broker down and waits until it has.
   */
  public void stop() {
    LOG.info("closing kafka!");
    server.shutdown();
    server.awaitShutdown();
    System.out.println("kafka is now closed.");
  }
}
