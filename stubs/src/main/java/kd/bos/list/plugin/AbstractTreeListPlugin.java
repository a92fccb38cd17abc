// Stand-in for the platform class kd.bos.list.plugin.AbstractTreeListPlugin: the base of plug-ins of a list with a group tree beside it.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
