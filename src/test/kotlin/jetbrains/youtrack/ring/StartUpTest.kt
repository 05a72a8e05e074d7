/*
 * Checks the state that the shared start-up leaves: the service is registered in Hub with its
 * secret, the remote API is up, Hub's URL is stored, and every listed refactoring is applied.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.RefactoringSupport
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.ringApiFactory
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.refactoring.ringContextRefactoringContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartUpTest {
    @Test
    fun `start-up registers the service, brings the remote API up and marks the refactorings applied`() {
        // Reading `World.running` starts the module if no earlier test has.
        World.running
        val service = World.hub.find("services", World.SERVICE_ID)
        assertNotNull(service)
        assertEquals(World.SECRET, service!!.get("secret").asText())
        assertEquals(RemoteApiStatus.UP_AND_RUNNING, ringApiFactory.hubApiStatus.get())
        transactional {
            assertEquals(World.hub.url, ringSettings.url)
            // Every refactoring of every list is checked; the class name is the failure message.
            ringContextRefactoringContainer.refactoringLists.flatMap { it.refactorings }.forEach {
                assertTrue(RefactoringSupport.isApplied(it), it.javaClass.name)
            }
        }
    }
}
