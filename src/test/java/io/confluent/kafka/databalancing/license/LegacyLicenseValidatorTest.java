/*
 * Tests LegacyLicenseValidator with licenses signed by freshly generated RSA key pairs, a MockTime
 * clock and, for trials, an embedded ZooKeeper. The two-argument validateLicense overload takes
 * the test's public key, so signed licenses can pass. The config overload checks against the
 * bundled key instead. Failures are checked by their exact message.
 */
package io.confluent.kafka.databalancing.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.kafka.databalancing.RebalancerConfig;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kafka.zk.EmbeddedZookeeper;

import org.apache.kafka.common.utils.MockTime;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class LegacyLicenseValidatorTest {

    /**
     * JUnit creates a new test instance per method, so each test starts with its own mock clock,
     * and sleep advances it without real waiting.
     */
    private final MockTime time = new MockTime();

    /**
     * Produces a compact RS256 JWS signed with the private half. The validator is then given the
     * matching public half.
     */
    private static String sign(JwtClaims claims, KeyPair keyPair) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(keyPair.getPrivate());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * Expiration is the only claim set, which is what the validator reads.
     */
    private static String licenseExpiringAt(long expirationMs, KeyPair keyPair) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setExpirationTime(NumericDate.fromMilliseconds(expirationMs));
        return sign(claims, keyPair);
    }

    private static void assertFailsWith(String message, ThrowingRunnable check) {
        // assertThrows returns the thrown exception, so its message can be compared exactly.
        assertEquals(message, assertThrows(ValidationFailedException.class, check).getMessage());
    }

    @Test
    public void signedLicensePassesUntilItExpires() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LegacyLicenseValidator validator = new LegacyLicenseValidator(time, null);
        long day = TimeUnit.DAYS.toMillis(1);

        // The license expires one day after mock now, so this call must return without throwing.
        validator.validateLicense(licenseExpiringAt(time.milliseconds() + day, keyPair), keyPair.getPublic());

        long expired = time.milliseconds() - day;
        // The expected message formats the expiration instant as yyyy-MM-dd in the default time
        // zone, here one day before mock now.
        assertFailsWith("License expired on: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expired)),
                () -> validator.validateLicense(licenseExpiringAt(expired, keyPair), keyPair.getPublic()));
    }

    @Test
    public void malformedOrForeignLicensesFail() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LegacyLicenseValidator validator = new LegacyLicenseValidator(time, null);

        // The signature verifies but the claims carry no expiration, so the failure comes from
        // reading exp.
        assertFailsWith("Unable to get license expiration",
                () -> validator.validateLicense(sign(new JwtClaims(), keyPair), keyPair.getPublic()));
        // A string that is not a JWS at all gets the same generic message.
        assertFailsWith("Invalid License.", () -> validator.validateLicense("not-a-jwt", keyPair.getPublic()));
        // the bundled key's private half is kept nowhere, so no license passes it
        String license = licenseExpiringAt(time.milliseconds() + TimeUnit.DAYS.toMillis(1), keyPair);
        // The config overload verifies against the bundled key rather than keyPair, so even an
        // unexpired, correctly signed license fails here.
        assertFailsWith("Invalid License.", () -> validator.validateLicense(new RebalancerConfig(license)));
    }

    @Test
    public void trialStartsInZookeeperAndExpiresAfterThirtyDays() throws Exception {
        // A real embedded server is used, and it is shut down in finally even when an assertion
        // fails.
        EmbeddedZookeeper zookeeper = new EmbeddedZookeeper();
        try {
            LegacyLicenseValidator validator = new LegacyLicenseValidator(time, "127.0.0.1:" + zookeeper.port());
            RebalancerConfig trial = new RebalancerConfig(null);

            // The first trial check records the trial start under this node, which the next line
            // asserts exists.
            validator.validateLicense(trial);
            assertNotNull(zookeeper.zookeeper().getZKDatabase().getNode("/confluent-rebalancer/license-trial"));
            // Day 29 of the trial is still within the thirty days, so this passes.
            time.sleep(TimeUnit.DAYS.toMillis(29));
            validator.validateLicense(trial);
            // The clock is now at 31 days, past the limit. Only the message prefix is checked,
            // because the date depends on the recorded start.
            time.sleep(TimeUnit.DAYS.toMillis(2));
            ValidationFailedException e = assertThrows(ValidationFailedException.class,
                    () -> validator.validateLicense(trial));
            assertTrue(e.getMessage().startsWith("License expired on: "));
        } finally {
            zookeeper.shutdown();
        }
    }

    @Test
    public void trialNeedsZookeeper() {
        LegacyLicenseValidator validator = new LegacyLicenseValidator(time, null);
        // An empty license string counts as a trial just like null. With a null connect string the
        // trial cannot be resolved.
        assertFailsWith("Unable to resolve trial license, no Zookeeper host(s) provided",
                () -> validator.validateLicense(new RebalancerConfig("")));
    }
}
