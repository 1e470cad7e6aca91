/*
 * Adds to Hero a Vector of items, created empty for each instance.
 */
package unnamed;

import java.util.Vector;

public final class ItemList extends Hero {
    public Vector items = new Vector();
}
