/*
 * Stand-in for Confluent's license library (io.confluent.license.License), which is not to be
 * had here. It holds only what LegacyLicenseValidator calls: the bundled RSA public key
 * (public_key.pem beside this file, whose private half is kept nowhere, so no license string
 * passes it), JWT signature checking with jose4j, and the expiration claim.
 */
package io.confluent.license;

import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class License {

    public static PublicKey loadPublicKey() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        String pem = Resources.toString(Resources.getResource(License.class, "public_key.pem"), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("(?s).*-----BEGIN PUBLIC KEY-----|-----END PUBLIC KEY-----.*|\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * Checks the JWT's RS256 signature and returns its claims; expiration is left to the caller.
     */
    public static JwtClaims verify(PublicKey publicKey, String license) throws InvalidJwtException {
        return new JwtConsumerBuilder()
                .setVerificationKey(publicKey)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                .setSkipAllValidators()
                .build()
                .processToClaims(license);
    }

    public static long getExpiration(JwtClaims claims) throws MalformedClaimException {
        NumericDate expiration = claims.getExpirationTime();
        if (expiration == null) {
            throw new MalformedClaimException("No expiration claim in the license");
        }
        return expiration.getValueInMillis();
    }
}
