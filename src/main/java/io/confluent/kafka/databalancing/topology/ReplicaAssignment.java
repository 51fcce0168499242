/*
 * Holds an ordered broker-id list per topic partition and derives views from it: topics, partition
 * numbers, brokers, leader and replica groupings per broker, replication factors and reassignment
 * JSON. Static helpers convert between this Java map and Kafka's Scala TopicAndPartition maps, so
 * an assignment can be built from ZkUtils-style data and rendered back through ZkUtils. Every view
 * reads the single underlying map, and none of the methods shown modify it.
 */
package io.confluent.kafka.databalancing.topology;

import io.confluent.kafka.databalancing.ScalaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kafka.common.TopicAndPartition;
import kafka.utils.ZkUtils;

import org.apache.kafka.common.TopicPartition;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class ReplicaAssignment {
    /**
     * Stored as passed, without copying; asMap, topicPartitions and replicas return read-only
     * wrappers over it, so later changes to the caller's map show through them.
     */
    private final Map<TopicPartition, List<Integer>> underlying;

    /**
     * @param assignmentMap the map from topic partition to ids of brokers that will
     *                      be replicas. The first replica is the preferred leader.
     */
    public ReplicaAssignment(Map<TopicPartition, List<Integer>> assignmentMap) {
        this.underlying = Objects.requireNonNull(assignmentMap, "assignmentMap cannot be null");
    }

    public static ReplicaAssignment fromScala(scala.collection.Map<TopicAndPartition, Seq<Object>> assignment) {
        return new ReplicaAssignment(fromScalaMap(assignment));
    }

    /**
     * Keeps only entries whose topic is not in the given set; the replica lists are shared with
     * this instance rather than copied. An empty set yields an assignment equal to this one.
     */
    public ReplicaAssignment cloneWithoutTopics(Set<String> topics) {
        Map<TopicPartition, List<Integer>> newUnderlying = new HashMap<>(this.underlying.size());

        for(Map.Entry<TopicPartition, List<Integer>> entry : this.underlying.entrySet()) {
            if(!topics.contains(entry.getKey().topic())) {
                newUnderlying.put(entry.getKey(), entry.getValue());
            }
        }

        return new ReplicaAssignment(newUnderlying);
    }

    public boolean isEmpty() {
        return this.underlying.isEmpty();
    }

    public Map<TopicPartition, List<Integer>> asMap() {
        return Collections.unmodifiableMap(this.underlying);
    }

    /**
     * Deduplication of brokers depends on Broker's equals and hashCode, since a new Broker is
     * built for every occurrence of an id.
     */
    public Collection<Broker> brokers() {
        Set<Broker> result = new HashSet<>();
        for(List<Integer> replicaIds : this.underlying.values()) {
            for(Integer brokerId : replicaIds) {
                result.add(new Broker(brokerId));
            }
        }
        return result;
    }

    public Collection<String> topics() {
        Set<String> result = new HashSet<>();
        for(TopicPartition partition : this.underlying.keySet()) {
            result.add(partition.topic());
        }
        return result;
    }

    /**
     * Numbers come back in map iteration order, unsorted; a topic with no partitions here gives an
     * empty list.
     */
    public Collection<Integer> partitionsForTopic(String topic) {
        List<Integer> result = new ArrayList<>();
        for(TopicPartition tp : this.underlying.keySet()) {
            if(tp.topic().equals(topic)) {
                result.add(tp.partition());
            }
        }
        return result;
    }

    /**
     * The first replica is taken as leader, so a partition with an empty replica list makes get(0)
     * throw IndexOutOfBoundsException. Each partition lands in exactly one broker's collection.
     */
    public Map<Broker, Collection<TopicPartition>> brokerToLeaders() {
        Map<Broker, Collection<TopicPartition>> result = new HashMap<>();

        for(Map.Entry<TopicPartition, List<Integer>> entry : this.underlying.entrySet()) {
            Broker leader = new Broker(entry.getValue().get(0));
            Collection<TopicPartition> partitions = result.get(leader);
            if(partitions == null) {
                partitions = new ArrayList<>();
                result.put(leader, partitions);
            }
            partitions.add(entry.getKey());
        }

        return result;
    }

    /**
     * A partition is added once for each id in its list, so the same id listed twice puts the
     * partition twice under that broker.
     */
    public Map<Broker, Collection<TopicPartition>> brokerToReplicas() {
        Map<Broker, Collection<TopicPartition>> result = new HashMap<>();

        for(Map.Entry<TopicPartition, List<Integer>> entry : this.underlying.entrySet()) {
            for(Integer brokerId : entry.getValue()) {
                Broker broker = new Broker(brokerId);
                Collection<TopicPartition> partitions = result.get(broker);
                if(partitions == null) {
                    partitions = new ArrayList<>();
                    result.put(broker, partitions);
                }
                partitions.add(entry.getKey());
            }
        }

        return result;
    }

    /**
     * The Java map is first turned into Scala types by toScalaMap, then rendered by
     * ZkUtils.formatAsReassignmentJson.
     */
    public String toJson() {
        return ZkUtils.formatAsReassignmentJson(ReplicaAssignment.toScalaMap(this.underlying));
    }

    public Set<TopicPartition> topicPartitions() {
        return Collections.unmodifiableSet(this.underlying.keySet());
    }

    /**
     * An unknown partition yields an empty list instead of null, so callers can iterate without a
     * check.
     */
    public List<Integer> replicas(TopicPartition topicPartition) {
        List<Integer> brokers = this.underlying.get(topicPartition);
        return brokers == null ? Collections.emptyList() : Collections.unmodifiableList(brokers);
    }

    /**
     * Only the first partition met per topic is counted, in HashMap order; if partitions of a
     * topic differ, e.g. t-0 with [1,2,3] and t-1 with [1,2], the result for t may be 3 or 2.
     */
    public Map<String, Integer> replicationFactors() {
        Map<String, Integer> result = new HashMap<>();
        for(Map.Entry<TopicPartition, List<Integer>> entry : this.underlying.entrySet()) {
            String topic = entry.getKey().topic();
            if(!result.containsKey(topic)) {
                int replicaCount = entry.getValue().size();
                result.put(topic, replicaCount);
            }
        }
        return result;
    }

    public int size() {
        return this.underlying.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReplicaAssignment that = (ReplicaAssignment) o;

        // Compares the maps by content, so replica order counts: [1,2] and [2,1] for the same
        // partition make the assignments unequal.
        return this.underlying.equals(that.underlying);

    }

    @Override
    public int hashCode() {
        return this.underlying.hashCode();
    }

    @Override
    public String toString() {
        return "ReplicaAssignment(" + this.underlying + ")";
    }

    private static scala.collection.Map<TopicAndPartition, Seq<Object>> toScalaMap(Map<TopicPartition, List<Integer>> assignment) {
        Map<TopicAndPartition, Seq<Object>> result = new HashMap<>();
        for (Map.Entry<TopicPartition, List<Integer>> entry : assignment.entrySet()) {
            TopicPartition tp = entry.getKey();
            // Copied into a List<Object> because the Scala side expects Seq<Object> of boxed ints;
            // the loop keeps the replica order, so the preferred leader stays first.
            List<Object> brokerIds = new ArrayList<>();
            for (Integer brokerId : entry.getValue()) {
                brokerIds.add(brokerId);
            }
            result.put(new TopicAndPartition(tp.topic(), tp.partition()),
                    JavaConversions.asScalaBuffer(brokerIds));
        }
        return JavaConversions.mapAsScalaMap(result);
    }

    /**
     * Convert a Scala Map[TopicAndPartition, Seq[Int]] to a
     * Java Map[TopicPartition, List[Integer]], where the organisation of
     * the broker ids is preserved.
     */
    private static Map<TopicPartition, List<Integer>> fromScalaMap(
            scala.collection.Map<TopicAndPartition, Seq<Object>> assignment) {

        Map<TopicPartition, List<Integer>> result = new HashMap<>();
        for (Map.Entry<TopicAndPartition, Seq<Object>> entry :
                JavaConversions.mapAsJavaMap(assignment).entrySet()) {
            TopicAndPartition tp = entry.getKey();
            List<Integer> brokerIds = ScalaUtils.fromScalaSeqInt(entry.getValue());
            // Keys are rebuilt as TopicPartition from the same topic and partition number, so a
            // round trip through toScalaMap gives back equal keys.
            result.put(new TopicPartition(tp.topic(), tp.partition()), brokerIds);
        }
        return result;
    }
}
