/*
 * Exercises ReplicaAssignment's derived views over a small map, its Kafka reassignment JSON,
 * conversion from a Scala map and refusal of a null map. Results whose order the test does not fix
 * are compared as HashSets.
 */
package io.confluent.kafka.databalancing.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;

import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class ReplicaAssignmentTest {
    private static final TopicPartition A0 = new TopicPartition("a", 0);
    private static final TopicPartition A1 = new TopicPartition("a", 1);
    private static final TopicPartition B0 = new TopicPartition("b", 0);

    @Test
    public void viewsOfAnAssignment() {
        Map<TopicPartition, List<Integer>> map = new HashMap<>();
        map.put(A0, Arrays.asList(1, 2));
        map.put(A1, Arrays.asList(2, 3));
        map.put(B0, Collections.singletonList(3));
        // Broker 1 is in A0, broker 2 in A0 and A1, broker 3 in A1 and B0.
        ReplicaAssignment assignment = new ReplicaAssignment(map);

        assertEquals(new HashSet<>(Arrays.asList(new Broker(1), new Broker(2), new Broker(3))),
                new HashSet<>(assignment.brokers()));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(assignment.topics()));
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), new HashSet<>(assignment.partitionsForTopic("a")));
        // The leader is the first replica. A0 starts with 1 and A1 with 2, so broker 1 leads only
        // A0.
        assertEquals(Collections.singletonList(A0), assignment.brokerToLeaders().get(new Broker(1)));
        // Replica membership counts every position: broker 2 is second in A0 and first in A1.
        assertEquals(new HashSet<>(Arrays.asList(A0, A1)),
                new HashSet<>(assignment.brokerToReplicas().get(new Broker(2))));
        Map<String, Integer> replicationFactors = new HashMap<>();
        replicationFactors.put("a", 2);
        replicationFactors.put("b", 1);
        // The factor per topic follows the replica list length: both "a" partitions have 2
        // replicas, B0 has 1.
        assertEquals(replicationFactors, assignment.replicationFactors());
        assertEquals(Arrays.asList(2, 3), assignment.replicas(A1));
        // An unknown partition yields an empty list, not null.
        assertTrue(assignment.replicas(new TopicPartition("c", 0)).isEmpty());
        // Removing topic "a" drops both of its partitions, leaving only B0 unchanged.
        assertEquals(Collections.singletonMap(B0, Collections.singletonList(3)),
                assignment.cloneWithoutTopics(Collections.singleton("a")).asMap());
    }

    @Test
    public void toJsonIsKafkasReassignmentJson() {
        ReplicaAssignment assignment = new ReplicaAssignment(Collections.singletonMap(A1, Arrays.asList(3, 1)));

        // The expected JSON fixes field order exactly as version, partitions, topic, partition,
        // replicas. The replica order [3,1] is kept rather than sorted.
        assertEquals("{\"version\":1,\"partitions\":[{\"topic\":\"a\",\"partition\":1,\"replicas\":[3,1]}]}",
                assignment.toJson());
    }

    @Test
    public void fromScalaKeepsTheReplicaOrder() {
        // The replicas are typed Seq<Object> because Scala Ints arrive boxed. The unsorted 3,1,2
        // would reveal any reordering.
        Seq<Object> replicas = JavaConverters.asScalaBufferConverter(Arrays.<Object>asList(3, 1, 2)).asScala();
        scala.collection.Map<TopicAndPartition, Seq<Object>> scalaMap = JavaConverters.mapAsScalaMapConverter(
                Collections.singletonMap(new TopicAndPartition("a", 0), replicas)).asScala();

        // Comparing whole assignments relies on ReplicaAssignment equality by contents.
        assertEquals(new ReplicaAssignment(Collections.singletonMap(A0, Arrays.asList(3, 1, 2))),
                ReplicaAssignment.fromScala(scalaMap));
    }

    @Test
    public void nullMapIsRefused() {
        // The exact exception message is part of what is checked.
        NullPointerException e = assertThrows(NullPointerException.class, () -> new ReplicaAssignment(null));
        assertEquals("assignmentMap cannot be null", e.getMessage());
    }
}
