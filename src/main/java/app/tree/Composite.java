package app.tree;

import java.util.ArrayList;

// Branch
public final class Composite
{
    // Instance properties
    public final ArrayList children = new ArrayList<Composite>();
    public boolean active;

    // True if any child is active or reports true; every child is visited
    public final boolean hasActiveChild()
    {
        boolean found = false;
        int size = this.children.size();
        for (int i = 0; i < size; i++)
        {
            // Raw list: every element must be a Composite or the cast throws; a cycle would
            // recurse endlessly.
            Composite child = (Composite) this.children.get(i);
            if (child.active || child.hasActiveChild())
            {
                found = true;
            }
        }
        return found;
    }
}
