/*
 * Checks AssignmentPair's per-topic move views and combined broker and topic sets. Only t-0 and
 * other-0 differ between the current and proposed assignments.
 */
package io.confluent.kafka.databalancing.throttle;

import static org.junit.Assert.assertEquals;

import io.confluent.kafka.databalancing.topology.Broker;
import io.confluent.kafka.databalancing.topology.ReplicaAssignment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

public class AssignmentPairTest {

  @Test
  public void moveTopologyOfATopic() {
    TopicPartition t0 = new TopicPartition("t", 0);
    TopicPartition t1 = new TopicPartition("t", 1);
    TopicPartition other = new TopicPartition("other", 0);
    Map<TopicPartition, List<Integer>> current = new HashMap<>();
    current.put(t0, Arrays.asList(1, 2));
    current.put(t1, Arrays.asList(2, 3));
    current.put(other, Arrays.asList(1, 5));
    Map<TopicPartition, List<Integer>> proposed = new HashMap<>(current);
    // t-0 goes from [1,2] to [4,1], adding broker 4 and dropping broker 2. The change to other-0
    // is outside topic "t" and must not show up below.
    proposed.put(t0, Arrays.asList(4, 1));
    proposed.put(other, Arrays.asList(6, 1));
    AssignmentPair pair = new AssignmentPair(new ReplicaAssignment(current), new ReplicaAssignment(proposed));

    Map<TopicPartition, List<Integer>> destinations = new HashMap<>();
    // Destinations are the proposed brokers not already in the current list: [4] for t-0.
    // Unchanged t-1 appears with an empty list rather than being absent.
    destinations.put(t0, Collections.singletonList(4));
    destinations.put(t1, Collections.<Integer>emptyList());
    assertEquals(destinations, pair.moveDestinations("t"));
    // Sources list only moved partitions, and give their full current replica list [1,2], not just
    // the dropped broker.
    assertEquals(Collections.singletonMap(t0, Arrays.asList(1, 2)), pair.moveSources("t"));
    // brokers is the union over both sides: 6 exists only in proposed and 5 only in current.
    assertEquals(new HashSet<>(Arrays.asList(new Broker(1), new Broker(2), new Broker(3), new Broker(4),
        new Broker(5), new Broker(6))), new HashSet<>(pair.brokers()));
    assertEquals(new HashSet<>(Arrays.asList("t", "other")), new HashSet<>(pair.topics()));
  }
}
