/*
 * Builds an X509 trust manager that trusts only the certificates read for one domain, and turns
 * any trust manager into a TLS socket factory. The constructor looks in the app's files directory
 * for a file named by the Base64 of the domain and falls back to the bundled asset pub.cer when
 * that file is absent. Any exception while reading or building leaves trustManager null and is
 * logged, so callers must handle null.
 */
package app.net.api

import android.util.Base64
import android.util.Log
import app.call.common.AppState
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Arrays
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class SslTrustManagerHolder(domain: String) {
    var trustManager: X509TrustManager? = null

    init {
        // The same domain always maps to the same file name, so a certificate stored under that
        // name replaces the bundled one for that domain only.
        val encoded = Base64.encode(domain.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
        val certFile = File(AppState.context.filesDir, String(encoded, StandardCharsets.UTF_8))

        try {
            val cerInput =
                if (!certFile.exists()) AppState.context.assets.open("pub.cer") else FileInputStream(certFile.absoluteFile)
            trustManager = loadTrustManager(cerInput)
        } catch (ex: Exception) {
            trustManager = null
            Log.e("SSLFactory", ex.message.orEmpty())
        }
    }

    /**
     * Provides [X509TrustManager] from raw certificates input stream.
     */
    private fun loadTrustManager(input: InputStream): X509TrustManager {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // Reads every certificate in the stream, so a file holding several certificates makes all
        // of them trusted.
        val certificates = certificateFactory.generateCertificates(input)
        // Throws IllegalArgumentException, which the catch in init turns into a null trustManager.
        require(!certificates.isEmpty()) { "expected non-empty set of trusted certificates" }

        val password = "password".toCharArray()
        // The key store exists only in memory and is never written to disk.
        val keyStore = createKeyStore(password)
        // Put the certificate in the key store.
        for ((index, value) in certificates.withIndex()) {
            // Aliases are the positions "0", "1", and so on, so each certificate gets a distinct
            // entry.
            keyStore.setCertificateEntry(index.toString(), value)
        }

        // Use it to build an X509 trust manager.
        val keyManagerFactory =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManagers = trustManagerFactory.trustManagers
        // Throws IllegalStateException unless the factory yields exactly one manager and it is an
        // X509TrustManager.
        check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) {
            "Unexpected default trust managers:" + Arrays.toString(
                trustManagers
            )
        }
        return trustManagers[0] as X509TrustManager
    }

    private fun createKeyStore(password: CharArray): KeyStore {
        try {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading from a null stream creates an empty key store.
            keyStore.load(null, password)
            return keyStore
        } catch (e: IOException) {
            // AssertionError is an Error, not an Exception, so it passes through the catch in init
            // to the caller.
            throw AssertionError(e)
        }
    }

    companion object {
        fun createSocketFactory(trustManager: X509TrustManager): SSLSocketFactory {
            //设置证书
            val context = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered; a null random source uses
            // the platform default.
            context.init(null, arrayOf(trustManager), null)
            return context.socketFactory
        }
    }
}
