/*
 * Checks the Hub integration's data migrations. The first test runs two refactorings through
 * XdRefactoring.applyAll with a test container, using reporters that share one email as data, and
 * checks which are marked applied. The second test stores widget JSON in Hub projects and
 * dashboards, calls the Upsource widget migrations' doAction directly, and reads the stored JSON
 * back from Hub.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.RefactoringContainer
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.RefactoringSupport
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.refactoring.RefactoringCleanUpAllRingData
import jetbrains.youtrack.ring.refactoring.RefactoringDropUpsourceDashboardWidgets
import jetbrains.youtrack.ring.refactoring.RefactoringDropUpsourcePerProjectWidgets
import jetbrains.youtrack.ring.refactoring.RefactoringMergeReportersWithSameEmails
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RefactoringsTest {
    private val json = ObjectMapper()

    /**
     * Posts with World.hubCall's default credentials and returns the new id.
     */
    private fun hubCreate(collection: String, body: String): String = World.hubCall("POST", collection, body)["id"].asText()

    /**
     * Users of any type carrying the shared test email.
     */
    private fun reporters() = XdUser.all().asSequence().filter { it.email == "refactorings-test@example.com" }.toList()

    private fun addReporter(n: Int) = transactional { XdUser.new { login = "refactorings-test-$n"; type = XdUserType.REPORTER; email = "refactorings-test@example.com" } }

    @Test
    fun `applyAll runs a migration once and marks it applied, the clean-up only with clearLinks`() {
        World.running
        val merge = RefactoringMergeReportersWithSameEmails()
        val cleanUp = RefactoringCleanUpAllRingData()
        val container = object : RefactoringContainer {
            override val name = "RefactoringsTest"
            override val refactoringLists = listOf(RefactoringList().apply { refactorings = listOf(merge, cleanUp) })
        }
        // Removes the merge's applied record, so it runs again even if an earlier run in the same
        // store applied it.
        transactional { XdAppliedRefactoring.filter { it.key eq merge.javaClass.name }.toList().forEach { it.delete() } }
        addReporter(1); addReporter(2)
        XdRefactoring.applyAll(container)
        transactional {
            // The two reporters merge into one, which must have a hubUuid.
            assertEquals(1, reporters().size)
            assertNotNull(reporters().single().hubUuid)
            assertTrue(RefactoringSupport.isApplied(merge))
            // The clean-up is skipped because the clearLinks property is not set.
            assertFalse(RefactoringSupport.isApplied(cleanUp))
        }
        addReporter(3)
        // A second applyAll does not rerun the merge, so the third reporter stays separate and the
        // count becomes 2.
        XdRefactoring.applyAll(container)
        transactional { assertEquals(2, reporters().size) }
        System.setProperty("jetbrains.youtrack.ring.clearLinks", "true")
        // The property is cleared in finally so that later tests do not see it.
        try { assertTrue(cleanUp.shouldApply()) } finally { System.clearProperty("jetbrains.youtrack.ring.clearLinks") }
    }

    @Test
    fun `the Upsource widget migrations drop Upsource widgets from Hub projects and dashboards`() {
        World.running
        // The first widget has an upsource id and the second an upsource directive. Only w3 is
        // expected to survive.
        val widgets = """{"widgets":[{"id":"widget-upsource-1"},{"id":"w2","directive":"widget-upsource-reviews"},{"id":"w3","directive":"issues"}]}"""
        // dropLast(1) removes the closing brace so that a layout field can be added next to the
        // widgets.
        val projectDashboard = widgets.dropLast(1) + ""","layout":"two-columns"}"""
        val project = hubCreate("projects", json.createObjectNode().put("key", "RTW").put("name", "RefactoringsTest widgets").put("dashboard", projectDashboard).toString())
        val dashboard = hubCreate("dashboards", json.createObjectNode().put("name", "RefactoringsTest").put("data", widgets).toString())
        // the cursor moves by the page size, converted or not
        assertEquals(1L, RefactoringDropUpsourcePerProjectWidgets().doAction(0, 1))
        RefactoringDropUpsourcePerProjectWidgets().doAction(0, 1000)
        RefactoringDropUpsourceDashboardWidgets().doAction(0, 1000)
        val kept = json.readTree("""[{"id":"w3","directive":"issues"}]""")
        // The project dashboard keeps its layout, and its widget list shrinks to w3 alone.
        assertEquals(json.createObjectNode().put("layout", "two-columns").set<JsonNode>("widgets", kept), json.readTree(World.hub.find("projects", project)!!["dashboard"].asText()))
        assertEquals(kept, json.readTree(World.hub.find("dashboards", dashboard)!!["data"].asText())["widgets"])
    }
}
