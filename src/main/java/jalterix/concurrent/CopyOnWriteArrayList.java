/*
 * Subclasses the java.util.concurrent list without adding behavior, offering the same two
 * constructors under this package.
 */
package jalterix.concurrent;

import java.util.Collection;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
    public CopyOnWriteArrayList() {
    }
    public CopyOnWriteArrayList(Collection c) {
        super(c);
    }
}
