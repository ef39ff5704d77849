package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to node checks of a tree. */
public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
