/*
 * Checks that hasActiveChild looks through every level below a Composite but not at the Composite
 * itself. It also checks that the call throws ClassCastException once a child is not a Composite.
 */
package app.tree

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CompositeTest {
    @Test
    fun visitsEveryChildOfTheTree() {
        val root = Composite()
        val branch = Composite()
        val leaf = Composite()
        branch.children.add(leaf)
        root.children.add(branch)
        root.children.add(Composite())
        assertFalse(root.hasActiveChild())
        leaf.active = true
        assertTrue(root.hasActiveChild())
        assertFalse(leaf.hasActiveChild())
        root.children.add("not a composite")
        assertThrows(ClassCastException::class.java) { root.hasActiveChild() }
    }
}
