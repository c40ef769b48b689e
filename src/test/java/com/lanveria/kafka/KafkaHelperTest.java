/*
 * Checks the broker helper against a ZooKeeper opened once for the class: a broker inside this
 * JVM, one launched in a child JVM, the helper's main steered by markers, and a reset that
 * restarts servers. brokerServing() counts the broker as up when a TCP connection to
 * localhost:9092 succeeds. Each test closes what it opened, and teardown closes the broker before
 * ZooKeeper.
 */
package com.lanveria.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaHelperTest {

  @BeforeClass
  public static void openZoo() {
    ZookeeperHelper.startZoo();
  }

  @AfterClass
  public static void closeZoo() {
    KafkaHelper.closeZoo();
    ZookeeperHelper.closeZoo();
  }

  static boolean brokerServing() {
    try {
      new Socket("localhost", 9092).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  public void programAnswersAndClosesOnMarkers() throws Exception {
    ZookeeperHelperTest.runProgram(KafkaHelper.class);
    // Once the child's main has exited, nothing should still be listening on the broker port.
    assertFalse(brokerServing());
  }

  @Test
  public void brokerInThisJvmStartsAndCloses() {
    KafkaHelper.closeZoo(); // not open: nothing to close
    KafkaHelper.startZoo();
    ToteKafka kafka = KafkaHelper.kafka;
    KafkaHelper.startZoo(); // already open: no second broker
    assertSame(kafka, KafkaHelper.kafka);
    assertTrue(brokerServing());
    assertFalse(KafkaHelper.areDoorsOpen()); // no child launched
    // Although no child was launched, shutTheDoors() is expected to stop the broker running in
    // this JVM.
    KafkaHelper.shutTheDoors();
    assertFalse(brokerServing());
    KafkaHelper.closeZoo();
  }

  @Test
  public void brokerInAChildJvmStartsAndClosesOnItsMarker() throws Exception {
    KafkaHelper.openKafka();
    assertTrue(KafkaHelper.areDoorsOpen());
    assertTrue(brokerServing());
    // closeZoo() has to stop a broker running in a child JVM as well as one in this JVM.
    KafkaHelper.closeZoo();
    assertFalse(brokerServing());

    KafkaHelper.openKafka(System.getProperty("java.class.path"));
    assertTrue(brokerServing());
    KafkaHelper.closeZoo();
    assertFalse(brokerServing());
  }

  @Test
  public void resetTopicsRestartsAServerAndKeepsWhatItCan() {
    KafkaHelper.startZoo();
    KafkaTopicHelper.generateTopic("kept");
    ToteKafka kafka = KafkaHelper.kafka;
    KafkaHelper.resetTopics(false);
    // resetTopics(false) swaps in a new broker instance, and because ZooKeeper kept its data, the
    // topic made before the reset is still listed.
    assertNotSame(kafka, KafkaHelper.kafka);
    assertTrue(brokerServing());
    assertEquals(Arrays.asList("kept"), KafkaTopicHelper.getTopics(false));
    KafkaHelper.closeZoo();

    // A new zoo on a wiped directory: with no broker registered in it, the names are not created again.
    ToteZookeeper zoo = ZookeeperHelper.zoo;
    ZookeeperHelper.resetTopics(false);
    assertNotSame(zoo, ZookeeperHelper.zoo);
    assertTrue(ZookeeperHelperTest.zooServing());
    assertEquals(Collections.emptyList(), KafkaTopicHelper.getTopics(false));
  }
}
