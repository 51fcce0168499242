package io.confluent.kafka.databalancing.license;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.kafka.databalancing.RebalancerConfig;
import io.confluent.kafka.databalancing.ScalaUtils;
import io.confluent.license.License;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.common.security.JaasUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.data.Stat;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

import scala.Some;

/**
 * Validates a JWT license against the bundled public key, or a trial period
 * tracked through the creation time of a Zookeeper node.
 */
public class LegacyLicenseValidator implements LicenseValidator {

    private final static String TRIAL_PERIOD_ZK_PATH =
            "/confluent-rebalancer/license-trial";
    /**
     * 30 days is 2,592,000,000 ms.
     */
    private final static long TRIAL_LIMIT_MS = TimeUnit.DAYS.toMillis(30L);

    private final Time time;
    private final String zkConnect;

    public LegacyLicenseValidator(Time time, String zkConnect) {
        this.time = time;
        this.zkConnect = zkConnect;
    }

    /**
     * Validates the trial period if the configuration is a trial. Otherwise loads the
     * public license key, verifies the license as a JWT string and checks its
     * expiration time.
     * @throws ValidationFailedException if the license is invalid or expired
     */
    @Override
    public void validateLicense(RebalancerConfig rebalancerConfig) throws ValidationFailedException {
        String licenseStr = rebalancerConfig.license();
        // A trial never reads or verifies the license string.
        if (rebalancerConfig.isTrial()) {
            validateTrialLicense();
            return;
        }

        PublicKey publicKey;
        try {
            publicKey = License.loadPublicKey();
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            // A key that fails to load is an internal error, not a validation failure. It surfaces
            // unchecked, past callers that only catch ValidationFailedException.
            throw new IllegalStateException("Internal license validation error", e);
        }

        validateLicense(licenseStr, publicKey);

    }

    @VisibleForTesting
    void validateLicense(String licenseStr, PublicKey publicKey) throws ValidationFailedException {
        final JwtClaims claims;
        try {
            claims = License.verify(publicKey, licenseStr);
        } catch (InvalidJwtException e) {
            throw new ValidationFailedException("Invalid License.", e);
        }

        final long expirationTimeMs;
        try {
            expirationTimeMs = License.getExpiration(claims);
        } catch (Throwable t) {
            // Any failure while reading the expiration counts as a validation failure.
            throw new ValidationFailedException("Unable to get license expiration", t);
        }

        validateExpirationTimeMs(expirationTimeMs);
    }

    @VisibleForTesting
    void validateTrialLicense() throws ValidationFailedException {
        // Without a ZooKeeper connection, a trial cannot be tracked, so it fails.
        if (zkConnect == null) {
            throw new ValidationFailedException(
                    "Unable to resolve trial license, no Zookeeper host(s) provided");
        }

        final KafkaZkClient kafkaZkClient = KafkaZkClient.apply(zkConnect, JaasUtils.isZkSecurityEnabled(),
                (int) TimeUnit.SECONDS.toMillis(30), (int) TimeUnit.SECONDS.toMillis(7), 10, Time.SYSTEM,
                "zk-trial-period", "trial-period", new Some("TrialPeriod"));

        final long expirationTime;
        // The trial start lives in ZooKeeper, so the trial stays bound to the node's creation time
        // for as long as the node exists.
        if (!kafkaZkClient.pathExists(TRIAL_PERIOD_ZK_PATH)) {
            // First run: the node's creation time marks the start of the trial.
            kafkaZkClient.makeSurePersistentPathExists(TRIAL_PERIOD_ZK_PATH);
            // The first call always passes, and the trial clock starts with it.
            return;
        } else {
            Stat stat = kafkaZkClient.getDataAndStat(TRIAL_PERIOD_ZK_PATH)._2;
            // ctime is set by the ZooKeeper server, but it is compared against the local injected
            // clock. A node created at ms C expires at C + 2,592,000,000.
            expirationTime = stat.getCtime() + TRIAL_LIMIT_MS;
        }

        validateExpirationTimeMs(expirationTime);
    }

    private void validateExpirationTimeMs(long expirationTimeMs)
            throws ValidationFailedException {
        final long currentTime = time.milliseconds();
        // The check is inclusive, so a license is already expired at its exact expiration
        // millisecond. The message date uses the default time zone.
        if (currentTime >= expirationTimeMs) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            throw new ValidationFailedException("License expired on: " + dateFormat.format(new Date(expirationTimeMs)));
        }
    }
}
