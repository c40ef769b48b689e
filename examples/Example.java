/*
 * Starts ZooKeeper before the broker that registers with it, creates a topic, lists the topics and
 * prints their names, deletes the topic and prints the names again, then closes the broker before
 * ZooKeeper, reversing the start order.
 */
import com.lanveria.kafka.KafkaHelper;
import com.lanveria.kafka.KafkaTopicHelper;
import com.lanveria.kafka.ZookeeperHelper;

/**
 * ZooKeeper and a Kafka broker in this JVM: create, list and delete a topic, then close both.
 */
public class Example {
  public static void main(String[] args) {
    ZookeeperHelper.startZoo();
    KafkaHelper.startZoo();

    KafkaTopicHelper.generateTopic("greetings");
    KafkaTopicHelper.listTopics();
    System.out.println("topics: " + KafkaTopicHelper.getTopics(false));
    KafkaTopicHelper.deleteTopic("greetings", false);
    System.out.println("topics: " + KafkaTopicHelper.getTopics(false));

    KafkaHelper.closeZoo();
    ZookeeperHelper.closeZoo();
  }
}
