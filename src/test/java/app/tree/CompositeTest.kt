package app.tree

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class CompositeTest {
    @Test
    fun visitsEveryChildOfTheTree() {
        val root = Composite()
        val branch = Composite()
        branch.children.add(Composite())
        root.children.add(branch)
        root.children.add(Composite())
        assertFalse(root.hasActiveChild())
        root.children.add("not a composite")
        assertThrows(ClassCastException::class.java) { root.hasActiveChild() }
    }
}
