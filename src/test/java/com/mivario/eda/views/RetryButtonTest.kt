package com.mivario.eda.views

import android.widget.Button
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.utils.AntiBan
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import java.security.SecureRandom
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.security.auth.x500.X500Principal

/**
 * The gateway host is reached as through a network proxy that holds its certificate: the JVM's proxy
 * selector sends api-gateway.example to a local proxy, which ends TLS and passes the request to the stub.
 */
@RunWith(RobolectricTestRunner::class)
class RetryButtonTest {
    private val gateway = "api-gateway.example"
    private val saved = ProxySelector.getDefault()
    private val props = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    private val savedProps = props.associateWith { System.getProperty(it) }
    private val trustFile = File.createTempFile("gateway", ".p12")
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @After
    fun restore() {
        ProxySelector.setDefault(saved)
        savedProps.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        proxy.close()
        trustFile.delete()
    }

    private fun pipe(from: InputStream, to: OutputStream) = Thread {
        try { from.copyTo(to); to.flush() } catch (_: IOException) {}
    }.apply { isDaemon = true; start() }

    /** Serves the gateway host: answers CONNECT, ends TLS with its certificate and forwards to the stub. */
    private fun startGatewayNetwork() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val cert = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.ONE)
            setIssuerDN(X500Principal("CN=$gateway")); setSubjectDN(X500Principal("CN=$gateway"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(keys.public); setSignatureAlgorithm("SHA256WithRSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, gateway)))
        }.generate(keys.private, SecureRandom())
        val pass = "test".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, pass); setKeyEntry("gw", keys.private, pass, arrayOf(cert)) }
        KeyStore.getInstance("PKCS12").apply { load(null, pass); setCertificateEntry("gw", cert); trustFile.outputStream().use { store(it, pass) } }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, pass) }.keyManagers, null, null)
        }
        Thread {
            while (!proxy.isClosed) {
                val client = try { proxy.accept() } catch (_: IOException) { break }
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) head.append(client.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
                check(head.startsWith("CONNECT $gateway:443 ")) { head }
                client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                val secure = tls.socketFactory.createSocket(client, null, client.port, true) as SSLSocket
                secure.useClientMode = false
                val stub = Socket(InetAddress.getLoopbackAddress(), Backend.server.port())
                pipe(secure.inputStream, stub.getOutputStream()); pipe(stub.getInputStream(), secure.outputStream)
            }
        }.apply { isDaemon = true; start() }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = if (uri.host == gateway)
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.inetAddress, proxy.localPort))) else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    private fun MainActivity.page(): Fragment? =
        supportFragmentManager.findFragmentByTag("main")?.childFragmentManager?.findFragmentById(R.id.content_frame)

    @Test
    fun retryTakesAFreshAddressFromTheGatewayAndLoadsFromIt() {
        startGatewayNetwork()
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        AntiBan.setNewBaseEndpoint(dead, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page() is MainPageFragment }
        val page = activity.page()!!.requireView()
        Backend.waitUntil { page.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 2 }

        page.findViewById<Button>(R.id.retry_button).performClick()
        Backend.waitUntil(20_000) { page.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        assertTrue(Backend.server.paths().containsAll(listOf("GET /eda-urls", "GET /android/")))
        assertEquals(Backend.url + "/eda/200", BaseController.BASE_URL)
        assertEquals(Backend.url + "/users", EdaApp.AUTH_URL)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(Backend.url + "/eda/200", prefs.getString(EdaApp.API_ADDRESS, null))
    }
}
