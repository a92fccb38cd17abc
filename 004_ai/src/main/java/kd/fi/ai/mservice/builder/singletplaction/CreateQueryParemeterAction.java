/*
 * DoAction only calls the empty base hook, so this action has no effect.
 */
package kd.fi.ai.mservice.builder.singletplaction;

public class CreateQueryParemeterAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();


    }
}
