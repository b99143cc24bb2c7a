/*
 * Stand-in for the Android keystore's secure hardware, which Robolectric lacks: a java.security
 * Provider named AndroidKeyStore. It makes EC P-256 key pairs from a KeyGenParameterSpec, keeps
 * them under the spec's alias with a two-certificate chain whose leaf carries the attestation
 * challenge in the key attestation extension, reports software security through KeyInfo, and has
 * no StrongBox. The host runner and the tests install it; the app's code does not.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    /** Android's key attestation extension, as a verifier looks it up. */
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /** alias -> {PrivateKey, Certificate[] chain, leaf first} */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Installs a fresh instance, replacing one that an earlier Robolectric sandbox left. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static Certificate certificate(String subject, PublicKey key, PrivateKey issuerKey, ASN1Encodable attestation)
            throws Exception {
        long now = System.currentTimeMillis();
        // The serial, one-day validity and CN=alias subject are set here; the Android keystore
        // takes the subject, serial and validity from the KeyGenParameterSpec.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Stand-in Attestation Root"),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), new X500Name("CN=" + subject), key);
        if (attestation != null) {
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            // A StrongBox request always fails in this stub; the Android keystore throws this only
            // on devices without StrongBox.
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("this keystore has no StrongBox");
            }
            try {
                synchronized (AndroidKeyStoreStandIn.class) {
                    if (root == null) {
                        root = newKeyPair();
                    }
                }
                KeyPair pair = newKeyPair();
                // The attestation record carries fixed versions and software levels, an empty
                // unique id and empty authorization lists. The Android keystore fills these in
                // from the key and the device.
                byte[] challenge = spec.getAttestationChallenge();
                // The KeyDescription layout: versions and security levels (0: software), then
                // the challenge, a unique id and the two authorization lists.
                ASN1Encodable description = challenge == null ? null : new DERSequence(new ASN1Encodable[]{
                        new ASN1Integer(4), new ASN1Enumerated(0), new ASN1Integer(4), new ASN1Enumerated(0),
                        new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()});
                Certificate[] chain = {
                        certificate(spec.getKeystoreAlias(), pair.getPublic(), root.getPrivate(), description),
                        certificate("Stand-in Attestation Root", root.getPublic(), root.getPrivate(), null)};
                ENTRIES.put(spec.getKeystoreAlias(), new Object[]{pair.getPrivate(), chain});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : ((Certificate[]) entry[1]).clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        /**
         * The arguments are ignored; the Android keystore rejects a non-null stream or password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        /**
         * This method and the setters below throw, whereas the Android keystore returns creation
         * dates and accepts imported keys.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            String alias = ENTRIES.entrySet().stream().filter(e -> e.getValue()[0] == key)
                    .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new IllegalArgumentException("not a keystore key"));
            // Every key reports software security, signing only and SHA-256, whatever the spec
            // asked for; the Android keystore reports each key's actual properties.
            return (T) new KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                    KeyProperties.PURPOSE_SIGN, new String[0], new String[0], new String[]{KeyProperties.DIGEST_SHA256},
                    new String[0], false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }
}
