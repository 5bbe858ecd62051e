/*
 * Runs one stub server for the whole test JVM and lets the app's gateway host reach it. A loopback
 * CONNECT proxy ends TLS with a self-signed certificate for that host and relays the bytes to the
 * stub. That certificate becomes the JVM's trust store, and the default proxy selector sends the
 * host to the proxy. waitUntil lets tests block while replies land, by idling Robolectric's main
 * looper between checks.
 */
package com.mivario.eda

import android.os.Looper
import eda.stub.StubServer
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.security.auth.x500.X500Principal

/** The stub server on 127.0.0.1, one for the test JVM, and waiting for the app's replies. */
object Backend {
    /**
     * Lazy, so the first read of server or url starts the stub on a free port (0) and sets up the
     * gateway route exactly once.
     */
    val server: StubServer by lazy { StubServer.start(0).also { routeGateway(it) } }
    val url: String get() = server.baseUrl()

    /** Runs the main looper until [done] holds (replies arrive on background threads). */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs callbacks already posted to the main thread, so done sees their
            // effects; the deadline is checked only after done, so a condition met at the last
            // moment still passes.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    private const val GATEWAY = "api-gateway.example"

    /**
     * Copies one direction until end of stream, and an IOException just ends the copy; daemon
     * threads do not keep the JVM alive.
     */
    private fun pipe(from: InputStream, to: OutputStream) = Thread {
        try { from.copyTo(to); to.flush() } catch (_: IOException) {}
    }.apply { isDaemon = true; start() }

    /**
     * The gateway host the app names is reached as through a network proxy that holds its certificate:
     * the JVM's proxy selector sends it to a local proxy, which ends TLS and passes the request to the
     * stub, so no lookup of that host leaves the machine.
     */
    private fun routeGateway(stub: StubServer) {
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Self-signed: issuer and subject are the gateway, the subjectAlternativeName carries it
        // for hostname checks, and validity runs 86_400_000 ms (one day) either side of now.
        val cert = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.ONE)
            setIssuerDN(X500Principal("CN=$GATEWAY")); setSubjectDN(X500Principal("CN=$GATEWAY"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(keys.public); setSignatureAlgorithm("SHA256WithRSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, GATEWAY)))
        }.generate(keys.private, SecureRandom())
        val pass = "test".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, pass); setKeyEntry("gw", keys.private, pass, arrayOf(cert)) }
        val trustFile = File.createTempFile("gateway", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, pass); setCertificateEntry("gw", cert); trustFile.outputStream().use { store(it, pass) } }
        // The trust store holds just this certificate, so default TLS clients in this JVM accept
        // the gateway's certificate.
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, pass) }.keyManagers, null, null)
        }
        Thread {
            while (true) {
                val client = try { proxy.accept() } catch (_: IOException) { break }
                val head = StringBuilder()
                // Reads the request head byte by byte up to the blank line; end of stream stops
                // the read with whatever has arrived so far.
                while (!head.endsWith("\r\n\r\n")) head.append(client.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
                if (!head.startsWith("CONNECT $GATEWAY:443 ")) { client.close(); continue }
                client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                // Layers server-side TLS over the already open client socket; true closes the
                // client socket when the TLS socket closes.
                val secure = tls.socketFactory.createSocket(client, null, client.port, true) as SSLSocket
                secure.useClientMode = false
                val to = Socket(InetAddress.getLoopbackAddress(), stub.port())
                pipe(secure.inputStream, to.getOutputStream()); pipe(to.getInputStream(), secure.outputStream)
            }
        }.apply { isDaemon = true; start() }
        ProxySelector.setDefault(object : ProxySelector() {
            // Only the gateway host goes through the proxy; the stub on the loopback address and
            // every other host are reached directly.
            override fun select(uri: URI): List<Proxy> = if (uri.host == GATEWAY)
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.inetAddress, proxy.localPort))) else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }
}
