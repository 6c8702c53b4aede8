// Stand-in start: starts the program with the stand-ins that need starting. The Firebase stand-in
// opens itself on first use; the postal-code services get a local server (postal/StandInPostalServer.kt),
// and the lookup's settings are pointed at it before the program's own main() runs.
// Started by the README's command: mvn -B -q compile exec:java -Dmain.class=com.draleria.stubs.StandInMainKt
// (the pom sets exec's mainClass from the property main.class, so -Dexec.mainClass is not heeded)
package com.draleria.stubs

import com.draleria.stubs.postal.StandInPostalServer

fun main() {
    val postal = StandInPostalServer.start()
    postal.useForLookup()
    try {
        com.draleria.shared.main()
    } finally {
        // The server's thread would otherwise keep the JVM alive after the window closes.
        postal.close()
    }
}
