/*
 * Runs Kafka admin operations against a ZooKeeper address, and each shorter overload defaults to
 * localhost:2181. Listing, creating and leader election call the command-line tools' main methods
 * with a NoWayOutSecurityManager swapped in for the call; the previous manager is put back
 * afterwards. Deleting and reading topics instead open their own ZkClient, wrap it in ZkUtils with
 * the secure flag, and close it when done.
 */
package com.lanveria.kafka;

import com.lanveria.process.NoWayOutSecurityManager;

import java.util.ArrayList;
import java.util.List;

import kafka.admin.AdminUtils;
import kafka.admin.PreferredReplicaLeaderElectionCommand;
import kafka.admin.TopicCommand;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkConnection;

import scala.collection.Iterator;
import scala.collection.Seq;

public class KafkaTopicHelper {


  public static void listTopics() {
    listTopics("localhost:2181");
  }

  public static void listTopics(String zookeeper) {
    String[] args = {"--zookeeper", zookeeper, "--list"};
    System.out.print("\nlisting topics: ");

    SecurityManager sm = System.getSecurityManager();
    // The previous manager is saved first so it can be restored after the tool returns or throws;
    // exceptions are caught and only reported.
    System.setSecurityManager(new NoWayOutSecurityManager());
    try {
      TopicCommand.main(args);
    } catch (Exception e) {
      System.out.println("topics finished.");
    }
    System.setSecurityManager(sm);
    System.out.println("finished listing topics\n");
  }


  public static void generateTopic(String topic) {
    generateTopic(topic, "localhost:2181");
  }

  public static void generateTopic(String topic, String zookeeper) {
    // Creates the topic with one partition and replication factor 1.
    String[] args = {"--zookeeper", zookeeper, "--topic", topic, "--replication-factor", "1", "--partitions", "1", "--create"};
    System.out.println("\ngenerating topic: " + topic);

    SecurityManager sm = System.getSecurityManager();
    System.setSecurityManager(new NoWayOutSecurityManager());
    try {
      TopicCommand.main(args);
    } catch (Exception e) {
      System.out.println("topics finished.");
    }
    System.setSecurityManager(sm);
    System.out.println("finished generating topics\n");
  }


  public static void deleteTopic(String topic, boolean secure) {
    deleteTopic(topic, "localhost:2181", secure);
  }

  public static void deleteTopic(String topic, String zookeeper, boolean secure) {
    String[] args = {"--zookeeper", zookeeper, "--topic", topic, "--replication-factor", "1", "--partitions", "1", "--delete"};
    System.out.println("deleting topic: " + topic);
    int count = 0;
    // The options are parsed here only so zkConnectOpt can supply the ZooKeeper address for
    // ZkClient; this method reads none of the replication or partition flags.
    TopicCommand.TopicCommandOptions listOptions = new TopicCommand.TopicCommandOptions(args);
    // Session and connection timeouts are both 30000 ms.
    ZkClient zkClient = new ZkClient(listOptions.options().valueOf(listOptions.zkConnectOpt()), 30000,
        30000, new ZKStringSerializer());

    ZkUtils zkUtils = new ZkUtils(zkClient, new ZkConnection(zookeeper), secure);
    // AdminUtils only requests the deletion, so the loop below re-reads the topic list to see when
    // the topic is gone.
    AdminUtils.deleteTopic(zkUtils, topic);
    Seq<String> topics = zkUtils.getAllTopics();
    // poll until the topic is gone, for at most 60 attempts
    while (topics.contains(topic) && count < 60) {
      count++;
      System.out.println("topic: " + topic + " still exists.");
      try {
        Thread.sleep(500);
      } catch (Exception e) {
        System.out.println("tried to sleep while waiting for topic deletion.");
      }

      topics = zkUtils.getAllTopics();
    }
    System.out.println("number of brokers: " + zkUtils.getSortedBrokerList().size());
    // At 60 polls of 500 ms the loop gives up after about 30 seconds. Because the loop also stops
    // when count reaches 60, that last read may already lack the topic, which is why the message
    // says "might".
    System.out.println((count >= 60) ? "topic might still exist" : "topic deleted.");
    zkClient.close();

  }

  public static void electLeader() {
    electLeader("localhost:2181");
  }

  public static void electLeader(String zookeeper) {
    // Only the ZooKeeper address is passed, so the election tool receives no partition list.
    String[] args = {"--zookeeper", zookeeper};
    SecurityManager sm = System.getSecurityManager();
    System.setSecurityManager(new NoWayOutSecurityManager());
    try {
      PreferredReplicaLeaderElectionCommand.main(args);
    } catch (Exception e) {
      System.out.println("election finished.");
    }
    System.setSecurityManager(sm);
  }


  public static List<String> getTopics(boolean secure) {
    return getTopics("localhost:2181", secure);
  }

  public static List<String> getTopics(String zookeeper, boolean secure) {
    String[] args = {"--zookeeper", zookeeper};
    TopicCommand.TopicCommandOptions listOptions = new TopicCommand.TopicCommandOptions(args);
    ZkClient zkClient = new ZkClient(listOptions.options().valueOf(listOptions.zkConnectOpt()), 30000,
        30000, new ZKStringSerializer());

    ZkUtils zkUtils = new ZkUtils(zkClient, new ZkConnection(zookeeper), secure);
    List<String> topics = new ArrayList<String>();
    // ZkUtils returns the topics as a Scala collection; they are copied into a java.util list,
    // which is empty when ZooKeeper lists none.
    Iterator<String> it = zkUtils.getAllTopics().toIterator();
    while (it.hasNext()) {
      topics.add(it.next());
    }
    zkClient.close();
    return topics;
  }

}
