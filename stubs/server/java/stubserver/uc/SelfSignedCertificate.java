/*
 * Stands in for the TLS certificate of the chat servers: a key pair and a self-signed X.509
 * certificate made at start, naming localhost, this machine's name and its addresses.
 */
package stubserver.uc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Builds or loads an RSA key and X.509 certificate, then hands them out as a server TLS context or
 * as a trust store file for clients. The no-argument constructor generates a 2048-bit key pair and
 * self-signs a certificate that is marked as a CA, has the creation time in milliseconds as its
 * serial, and is valid from a day before creation for 365 days. Its subject alternative names are
 * localhost, the local host name, the loopback and emulator addresses, and the interface addresses
 * with any zone suffix dropped; addresses that cannot be parsed are skipped. The file constructor
 * instead loads an existing PKCS12 store. serverContext puts the key into an in-memory store, and
 * its trust manager rejects any client certificate. writeTrustStore writes only the certificate,
 * to a temporary file deleted when the JVM exits.
 */
final class SelfSignedCertificate {
    private static final char[] STORE_PASSWORD = "ucserver".toCharArray();

    final KeyPair keyPair;
    final X509Certificate certificate;

    SelfSignedCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        keyPair = generator.generateKeyPair();
        certificate = build(keyPair, hostNames());
    }

    /** The key and certificate of a PKCS12 key store made beforehand (alias and password "ucserver"). */
    SelfSignedCertificate(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        certificate = (X509Certificate) keyStore.getCertificate("ucserver");
        keyPair = new KeyPair(certificate.getPublicKey(), (java.security.PrivateKey) keyStore.getKey("ucserver", STORE_PASSWORD));
    }

    /** Server-side TLS context holding this key and certificate. */
    SSLContext serverContext() throws Exception {
        KeyStore keyStore = keyStore(true);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // clients are not asked for certificates; an own trust manager keeps the JVM's default one
        // from being made (and cached) before a test has set its trust store
        context.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("client certificates are not accepted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("not a client");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return context;
    }

    /** Writes a PKCS12 trust store holding only the certificate; its password is "ucserver". */
    File writeTrustStore() throws Exception {
        File file = File.createTempFile("ucserver-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore(false).store(out, STORE_PASSWORD);
        }
        return file;
    }

    static String storePassword() {
        return new String(STORE_PASSWORD);
    }

    private KeyStore keyStore(boolean withKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        keyStore.load(null, null);
        if (withKey) {
            keyStore.setKeyEntry("ucserver", keyPair.getPrivate(), STORE_PASSWORD,
                    new java.security.cert.Certificate[] {certificate});
        } else {
            keyStore.setCertificateEntry("ucserver", certificate);
        }
        return keyStore;
    }

    private static List<GeneralName> hostNames() {
        Set<String> dns = new LinkedHashSet<>();
        Set<String> ips = new LinkedHashSet<>();
        dns.add("localhost");
        ips.add("127.0.0.1");
        ips.add("::1");
        // the Android emulator reaches the host's loopback as 10.0.2.2
        ips.add("10.0.2.2");
        try {
            dns.add(InetAddress.getLocalHost().getHostName());
        } catch (IOException ignored) {
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    String host = address.getHostAddress();
                    int zone = host.indexOf('%');
                    ips.add(zone >= 0 ? host.substring(0, zone) : host);
                }
            }
        } catch (IOException ignored) {
        }
        List<GeneralName> names = new ArrayList<>();
        for (String name : dns) {
            names.add(new GeneralName(GeneralName.dNSName, name));
        }
        for (String ip : ips) {
            try {
                names.add(new GeneralName(GeneralName.iPAddress, ip));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return names;
    }

    private static X509Certificate build(KeyPair keyPair, List<GeneralName> names) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
                DERNull.INSTANCE);
        X500Name name = new X500Name("CN=localhost, O=ucserver");
        long now = System.currentTimeMillis();

        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbsGen.setSignature(algorithm);
        tbsGen.setIssuer(name);
        tbsGen.setSubject(name);
        tbsGen.setStartDate(new Time(new Date(now - 24L * 3600 * 1000)));
        tbsGen.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        extensions.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(names.toArray(new GeneralName[0])));
        tbsGen.setExtensions(extensions.generate());
        TBSCertificate tbs = tbsGen.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs.getEncoded("DER"));

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(algorithm);
        v.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(v).getEncoded("DER");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
