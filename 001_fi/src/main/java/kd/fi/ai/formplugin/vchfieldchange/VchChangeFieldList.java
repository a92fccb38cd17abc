/*
 * Empty list plugin; it inherits all list behaviour unchanged.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import kd.bos.list.plugin.AbstractListPlugin;

public class VchChangeFieldList extends AbstractListPlugin {
}
