package io.confluent.kafka.databalancing;

/**
 * The rebalancer's configuration: the license string the user gives, or none for a trial.
 */
public class RebalancerConfig {

    private final String license;

    public RebalancerConfig(String license) {
        this.license = license;
    }

    public String license() {
        return license;
    }

    /**
     * Both null and the empty string mean no license, so either one starts a trial.
     */
    public boolean isTrial() {
        return license == null || license.isEmpty();
    }
}
