/*
 * Form plugin with no members of its own, using only inherited AbstractFormPlugin behavior.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class VchCommonFieldPlugin extends AbstractFormPlugin {
}
