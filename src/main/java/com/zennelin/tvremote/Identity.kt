/*
 * Creates or loads the client's RSA key and self-signed certificate in a PKCS12 file inside the
 * given folder, and builds from that key store the TLS context that both the app's connections and
 * StandInTv's server sockets use. Call loadOrCreate first: once the file exists it is loaded as
 * is, so the same certificate is presented after a restart, which keeps a pairing that the TV tied
 * to that certificate.
 */
package com.zennelin.tvremote

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** The client's RSA key and self-signed certificate, made once and kept in one file. */
class Identity private constructor(private val ks: KeyStore) {
    val cert = ks.getCertificate(ALIAS) as X509Certificate

    /**
     * Presents [cert] as the TLS certificate and accepts the peer's self-signed one: the pairing
     * code is what binds the TV's key.
     */
    fun sslContext(): SSLContext {
        // The key entry was stored under PW in loadOrCreate, so the same PW must unlock it here.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PW) }
        // A null random source lets the TLS provider pick its default one.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(TrustAll), null) }
    }

    private object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }

    companion object {
        private const val ALIAS = "tvremote"
        private val PW = ALIAS.toCharArray()

        /** Synchronized, so two early callers cannot each make a key. */
        @Synchronized
        fun loadOrCreate(dir: File): Identity {
            val f = File(dir, "identity.p12")
            val ks = KeyStore.getInstance("PKCS12")
            // An existing file is reused as is, with no new key made and the file not rewritten.
            if (f.exists()) { f.inputStream().use { ks.load(it, PW) }; return Identity(ks) }
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
            val name = X500Name("CN=atvremote")
            val now = System.currentTimeMillis()
            // Issuer and subject are the same name, and the serial number is the creation time in
            // milliseconds. The certificate is valid from one day before now until 3650 days
            // after, and 3650 * 86_400_000L is computed as a Long, so it does not overflow.
            val cert = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 3650 * 86_400_000L),
                name, kp.public).build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
            // Loading with a null stream starts an empty key store, which must happen before
            // setKeyEntry.
            ks.load(null, PW)
            ks.setKeyEntry(ALIAS, kp.private, PW, arrayOf(cert))
            // The folder may not exist yet on first use, and opening the file for writing would
            // fail without it.
            dir.mkdirs()
            f.outputStream().use { ks.store(it, PW) }
            return Identity(ks)
        }
    }
}
