package `in`.ralrovex.member

import `in`.ralrovex.member.stubs.PortalStandIn
import java.net.URI
import org.junit.rules.ExternalResource

/**
 * The portal stand-in (stubs/) for the tests and the start: one per JVM, listening on the port of
 * the app's server setting (member.server.url, which the build sets), so it is there before the
 * first activity starts. Use [rule] as the outermost rule of a test.
 */
object TestPortal {
    val standIn: PortalStandIn by lazy {
        PortalStandIn().start(URI(System.getProperty("member.server.url")).port)
    }

    fun rule() = object : ExternalResource() {
        override fun before() {
            standIn
        }
    }
}
