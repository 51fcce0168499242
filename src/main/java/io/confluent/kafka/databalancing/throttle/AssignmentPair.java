package io.confluent.kafka.databalancing.throttle;

import io.confluent.kafka.databalancing.topology.Broker;
import io.confluent.kafka.databalancing.topology.ReplicaAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.kafka.common.TopicPartition;

/**
 * A pair of current and proposed replica assignments. Provides convenience methods to
 * manipulate and view the move topology these two assignments represent.
 */
class AssignmentPair {

  private final ReplicaAssignment current;
  private final ReplicaAssignment proposed;

  AssignmentPair(ReplicaAssignment current, ReplicaAssignment proposed) {
    this.current = current;
    this.proposed = proposed;
  }

  // maps every proposed partition of the topic to its replicas that are not in the current assignment
  Map<TopicPartition, List<Integer>> moveDestinations(String topic) {
    // Sorted by topic, then partition number, so callers iterate in a stable order.
    Map<TopicPartition, List<Integer>> moveDestinationReplicas = new TreeMap<>(topicPartitionComparator());

    for (TopicPartition tp : proposed.asMap().keySet()) {
      if (topic.equals(tp.topic())) {
        // Every proposed partition of the topic gets an entry, including ones with an empty list
        // where nothing moves.
        moveDestinationReplicas.put(tp, movingReplicasFor(tp));
      }
    }

    return moveDestinationReplicas;
  }

  // finds a map of existing partitions that have replicas first appearing in the proposed assignment
  Map<TopicPartition, List<Integer>> moveSources(String topic) {
    Map<TopicPartition, List<Integer>> existingPartitionsThatMove = new TreeMap<>(topicPartitionComparator());

    for (TopicPartition tp : proposed.asMap().keySet()) {
      // Only partitions gaining at least one new replica are kept. The value is the current
      // replica list, not the new one.
      if (topic.equals(tp.topic()) && !movingReplicasFor(tp).isEmpty()) {
        existingPartitionsThatMove.put(tp, current.asMap().get(tp));
      }
    }

    return existingPartitionsThatMove;
  }

  /**
   * Order follows the proposed list. Proposed [1,2,3] against current [3,4] gives [1,2]. The
   * partition must also be in the current assignment, or removeAll gets null and throws.
   */
  private List<Integer> movingReplicasFor(TopicPartition tp) {
    List<Integer> proposedReplicas = new ArrayList<>(proposed.asMap().get(tp));
    List<Integer> existingReplicas = current.asMap().get(tp);
    proposedReplicas.removeAll(existingReplicas);
    return proposedReplicas;
  }

  Collection<Broker> brokers() {
    Set<Broker> allBrokers = new HashSet<>();
    allBrokers.addAll(current.brokers());
    allBrokers.addAll(proposed.brokers());
    return allBrokers;
  }

  private static Comparator<TopicPartition> topicPartitionComparator() {
    return new Comparator<TopicPartition>() {
      @Override
      public int compare(TopicPartition tp1, TopicPartition tp2) {
        // Nulls sort after every non-null partition.
        if (tp1 == null && tp2 == null)
          return 0;
        if (tp2 == null)
          return -1;
        if (tp1 == null)
          return 1;

        int topicComparison = tp1.topic().compareTo(tp2.topic());
        return topicComparison == 0 ?
            Integer.compare(tp1.partition(), tp2.partition()) :
            topicComparison;
      }
    };
  }

  // all topics that will exist in the proposed assignment
  Collection<String> topics() {
    return proposed.topics();
  }
}
