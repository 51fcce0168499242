package io.confluent.kafka.databalancing;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class ScalaUtils {

    /**
     * Convert a Scala Seq[Int] of broker ids to a Java List[Integer] in the same order.
     */
    public static List<Integer> fromScalaSeqInt(Seq<Object> seq) {
        List<Integer> result = new ArrayList<>();
        for (Object brokerId : JavaConversions.seqAsJavaList(seq)) {
            // This cast throws ClassCastException if the Seq holds anything but boxed Integers.
            result.add((Integer) brokerId);
        }
        return result;
    }
}
