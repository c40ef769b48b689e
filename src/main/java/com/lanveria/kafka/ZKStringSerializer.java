/*
 * Adapts Kafka's Scala string serializer object to the ZkClient serializer interface by delegating
 * both directions to it, so a ZkClient built with it reads and writes znodes in the same form the
 * broker uses.
 */
package com.lanveria.kafka;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

/**
 * Writes and reads znode data as UTF-8 strings, as Kafka's own tools store it, by handing on to
 * Kafka's serializer.
 */
public class ZKStringSerializer implements ZkSerializer {

  @Override
  public byte[] serialize(Object data) throws ZkMarshallingError {
    return kafka.utils.ZKStringSerializer$.MODULE$.serialize(data);
  }

  @Override
  public Object deserialize(byte[] bytes) throws ZkMarshallingError {
    return kafka.utils.ZKStringSerializer$.MODULE$.deserialize(bytes);
  }
}
