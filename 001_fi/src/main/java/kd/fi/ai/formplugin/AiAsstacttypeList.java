/*
 * List plugin for the assistant-type list that adds nothing beyond its base class.
 */
package kd.fi.ai.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class AiAsstacttypeList extends AbstractListPlugin {
}
