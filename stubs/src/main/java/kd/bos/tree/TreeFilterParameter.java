package kd.bos.tree;

import kd.bos.entity.filter.FilterParameter;

/** Host stand-in (Kingdee Cosmic platform): the filters of the tree beside a tree list form. */
public class TreeFilterParameter extends FilterParameter {
}
