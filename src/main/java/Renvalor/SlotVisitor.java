/*
 * Callback that visitAll invokes for each active-actor slot before its actor renders.
 */
package Renvalor;

public interface SlotVisitor {
    void visit(ScriptEngine slot);
}
