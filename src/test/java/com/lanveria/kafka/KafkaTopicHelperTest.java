/*
 * Checks the topic helper against one ZooKeeper and broker started for the whole class, calling
 * each operation both through its default form and through the form that names localhost:2181.
 * printed() captures what Kafka's commands write to scala.Console, and waitUntil() polls for state
 * the controller changes on its own schedule. Each test deletes its topics, so the next one can
 * expect an empty list.
 */
package com.lanveria.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.I0Itec.zkclient.ZkClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.Console;

public class KafkaTopicHelperTest {

  @BeforeClass
  public static void openKafka() {
    ZookeeperHelper.startZoo();
    KafkaHelper.startZoo();
  }

  @AfterClass
  public static void closeKafka() {
    KafkaHelper.closeZoo();
    ZookeeperHelper.closeZoo();
  }

  /**
   * What Kafka's commands print while the runnable runs.
   */
  private static String printed(Runnable command) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Console.withOut swaps the Scala console stream only for the duration of the call, so output
    // from Kafka's commands lands in the buffer; the lambda returns null because withOut expects a
    // result.
    Console.withOut(out, () -> {
      command.run();
      return null;
    });
    return out.toString();
  }

  private static List<String> sortedTopics() {
    List<String> topics = KafkaTopicHelper.getTopics("localhost:2181", false);
    // Sorted so that comparisons do not depend on the order in which the names come back.
    Collections.sort(topics);
    return topics;
  }

  @Test
  public void generateTopicCreatesItOnceAndReturnsAfterExit() {
    KafkaTopicHelper.generateTopic("created");
    KafkaTopicHelper.generateTopic("created", "localhost:2181"); // exists already
    // After the repeated create, no security manager may be left installed, and a further create
    // must still succeed.
    assertNull(System.getSecurityManager());
    KafkaTopicHelper.generateTopic("created2", "localhost:2181");
    assertTrue(sortedTopics().containsAll(Arrays.asList("created", "created2")));
    KafkaTopicHelper.deleteTopic("created", false);
    KafkaTopicHelper.deleteTopic("created2", false);
  }

  @Test
  public void listTopicsPrintsAndReturnsTheNames() {
    assertEquals(Collections.emptyList(), KafkaTopicHelper.getTopics(false));
    // With no topics, listing prints nothing, not even an empty line.
    assertEquals("", printed(KafkaTopicHelper::listTopics));
    KafkaTopicHelper.generateTopic("listed");
    assertEquals(Arrays.asList("listed"), sortedTopics());
    assertEquals("listed\n", printed(() -> KafkaTopicHelper.listTopics("localhost:2181")));
    KafkaTopicHelper.deleteTopic("listed", false);
  }

  @Test
  public void deleteTopicWaitsUntilItIsGone() {
    KafkaTopicHelper.generateTopic("doomed");
    KafkaTopicHelper.generateTopic("doomed2");
    KafkaTopicHelper.deleteTopic("doomed", false);
    assertFalse(KafkaTopicHelper.getTopics(false).contains("doomed"));
    KafkaTopicHelper.deleteTopic("doomed2", "localhost:2181", false);
    assertEquals(Collections.emptyList(), KafkaTopicHelper.getTopics(false));
  }

  @Test
  public void electLeaderStartsThePreferredReplicaElection() throws Exception {
    ZkClient zk = new ZkClient("localhost:2181", 30000, 30000, new ZKStringSerializer());
    KafkaTopicHelper.generateTopic("elected");
    // The controller adds the partitions, and ends each election, on its own time.
    waitUntil(() -> zk.exists("/brokers/topics/elected/partitions"));
    assertTrue(printed(KafkaTopicHelper::electLeader)
        .contains("Successfully started preferred replica election for partitions Set(elected-0)"));
    // Waits until the election znode is gone, so the second call runs after the first election has
    // ended.
    waitUntil(() -> !zk.exists("/admin/preferred_replica_election"));
    assertTrue(printed(() -> KafkaTopicHelper.electLeader("localhost:2181")).contains("Set(elected-0)"));
    zk.close();
    KafkaTopicHelper.deleteTopic("elected", false);
  }

  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 60 times with 500 ms sleeps, about 30 seconds in all, and returns quietly on
    // timeout, leaving the caller's next assertion to report the failure.
    for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
      Thread.sleep(500);
    }
  }
}
