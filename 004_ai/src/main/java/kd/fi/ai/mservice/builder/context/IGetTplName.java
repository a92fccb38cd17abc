/*
 * Lets setTemplate choose how getTemplateName reads a template's name.
 */
package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;

interface IGetTplName {
    String GetName (VCHTemplate tpl);
}
