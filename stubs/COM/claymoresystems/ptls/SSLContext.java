/* Stand-in for PureTLS's SSLContext, which no registry serves: only the members that
 * jalterix.IOService calls, doing the work with the JDK's JSSE and BouncyCastle's PEMParser. */
package COM.claymoresystems.ptls;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SSLContext {
    KeyStore roots;
    KeyManagerFactory keys;

    /** Trusts each certificate of a PEM file. */
    public void loadRootCertificates(InputStream in) throws Exception {
        roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        int i = 0;
        for (Object cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
            roots.setCertificateEntry("root" + i++, (Certificate) cert);
        }
    }

    /** Reads an SSLeay key file: the RSA key encrypted with the password, then the certificate chain. */
    public void loadEAYKeyFile(InputStream in, String password) throws Exception {
        PEMParser parser = new PEMParser(new InputStreamReader(in, "US-ASCII"));
        PrivateKey key = null;
        ArrayList chain = new ArrayList();
        for (Object o; (o = parser.readObject()) != null;) {
            if (o instanceof PEMEncryptedKeyPair) {
                key = new JcaPEMKeyConverter().getKeyPair(((PEMEncryptedKeyPair) o).decryptKeyPair(
                        new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray()))).getPrivate();
            } else if (o instanceof X509CertificateHolder) {
                chain.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("key", key, password.toCharArray(), (Certificate[]) chain.toArray(new Certificate[0]));
        keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
    }

    /** The JSSE context made of the loaded root certificates and key. */
    public javax.net.ssl.SSLContext getJSSEContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(roots);
        javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
        ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ctx;
    }
}
