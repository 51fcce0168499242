/*
 * The program reads a ZooKeeper connect string from args[0] and an optional license from args[1],
 * and validates them before it does anything else. A failed check prints the validator's message
 * and exits with status 1, so no assignment is printed. After that it builds a three-partition
 * assignment by hand and copies it. In the copy, only partition 2's replicas change, from [3,1] to
 * [3,4]. It prints the proposed assignment as JSON, then the broker sets of both assignments.
 */
package io.confluent.kafka.databalancing.example;

import io.confluent.kafka.databalancing.RebalancerConfig;
import io.confluent.kafka.databalancing.license.LegacyLicenseValidator;
import io.confluent.kafka.databalancing.license.ValidationFailedException;
import io.confluent.kafka.databalancing.topology.ReplicaAssignment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;

/**
 * A caller's view of the library: checks the license (or the trial tracked in ZooKeeper),
 * then prints a proposed reassignment of a small topic.
 * Arguments: the ZooKeeper connect string, and optionally a license string.
 */
public class ReassignmentExample {

    public static void main(String[] args) {
        // A missing second argument gives a null license, which RebalancerConfig.isTrial treats as
        // a trial.
        RebalancerConfig config = new RebalancerConfig(args.length > 1 ? args[1] : null);
        try {
            // args[0] is read unconditionally, so at least one argument is required.
            new LegacyLicenseValidator(Time.SYSTEM, args[0]).validateLicense(config);
        } catch (ValidationFailedException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        Map<TopicPartition, List<Integer>> current = new HashMap<>();
        current.put(new TopicPartition("orders", 0), Arrays.asList(1, 2));
        current.put(new TopicPartition("orders", 1), Arrays.asList(2, 3));
        current.put(new TopicPartition("orders", 2), Arrays.asList(3, 1));
        // The copy shares the same list objects, but put replaces only the orders-2 entry, so
        // current keeps [3,1] for that partition.
        Map<TopicPartition, List<Integer>> proposed = new HashMap<>(current);
        // With this change, current uses brokers {1,2,3} and proposed uses {1,2,3,4}, because
        // broker 4 joins partition 2 in place of broker 1.
        proposed.put(new TopicPartition("orders", 2), Arrays.asList(3, 4));

        ReplicaAssignment proposedAssignment = new ReplicaAssignment(proposed);
        // The output is Kafka's reassignment JSON, e.g. {"version":1,"partitions":[...]} with one
        // entry per partition.
        System.out.println(proposedAssignment.toJson());
        System.out.println("current brokers: " + new ReplicaAssignment(current).brokers());
        System.out.println("proposed brokers: " + proposedAssignment.brokers());
    }
}
