/*
 * Broker value identified only by its integer id. equals and hashCode both use just the id, so
 * Broker(1) instances collapse in sets and match as map keys.
 */
package io.confluent.kafka.databalancing.topology;

public class Broker {
    private final int id;

    public Broker(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return this.id == ((Broker) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.id);
    }

    @Override
    public String toString() {
        return "Broker(" + this.id + ")";
    }
}
