/*
 * Declares a class in the form-plugin package that has no fields or methods.
 */
package kd.fi.ai.formplugin;

public class VchTemplateConfigsEdit {
}
