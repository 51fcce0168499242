/*
 * Contract for checking a config's license and reporting failure by exception.
 */
package io.confluent.kafka.databalancing.license;

import io.confluent.kafka.databalancing.RebalancerConfig;

public interface LicenseValidator {

    void validateLicense(RebalancerConfig rebalancerConfig) throws ValidationFailedException;
}
