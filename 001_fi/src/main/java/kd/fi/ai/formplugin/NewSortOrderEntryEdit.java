/*
 * Runs a dialog where the user picks one of four first sort keys and one of four second sort keys
 * as checkboxes, then hands the choice back to the calling form as JSON. When the form opens,
 * afterCreateNewData fills the eight boxes from a JSON custom parameter and greys out the
 * second-order boxes that clash with the chosen first order. propertyChanged keeps each group to
 * one ticked box and reapplies that greying as the user clicks. On OK, click checks both groups
 * and serialises the eight flags built by getExprObj. The model fields named by the static keys
 * are the only state these steps share.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchTplEntryNewSortOption;

/**
 * Form plugin whose static key strings must match the field and button keys on its form, since
 * every model read and click test goes through them.
 */
public class NewSortOrderEntryEdit extends AbstractFormPlugin {

    private static final String Key_btnOK = "btnok";

    private static String Key_btnCancel = "btncancel";

    private static String FirstOrder1 = "firstorder1";

    private static String FirstOrder2 = "firstorder2";

    private static String FirstOrder3 = "firstorder3";

    private static String FirstOrder4 = "firstorder4";

    private static String SecondOrder1 = "secondorder1";

    private static String SecondOrder2 = "secondorder2";

    private static String SecondOrder3 = "secondorder3";

    private static String SecondOrder4 = "secondorder4";

    public static final String FormID = "ai_newsortorder";

    /**
     * Name of the custom show parameter that carries the incoming JSON, read in
     * afterCreateNewData.
     */
    public static final String CacheKey_VchSortJson = "entrynewsortorderoption";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the OK and Cancel button keys are registered here so that click can react to them.
        this.addClickListeners(Key_btnOK, Key_btnOK);
        this.addClickListeners(Key_btnOK, Key_btnCancel);
    }

    // 模板加载
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent passes the current option as a JSON string; when it is null or blank, the
        // boxes keep the values they were created with.
        String str = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_VchSortJson);
        if (!StringUtils.isBlank(str)) {
            // Every flag is copied as sent, so a combination with several ticked boxes in one
            // group is shown unchanged.
            VchTplEntryNewSortOption exprObj = SerializationUtils.fromJsonString(str, VchTplEntryNewSortOption.class);
            getModel().setValue(FirstOrder1, exprObj.isFirstOrder1());
            getModel().setValue(FirstOrder2, exprObj.isFirstOrder2());
            getModel().setValue(FirstOrder3, exprObj.isFirstOrder3());
            getModel().setValue(FirstOrder4, exprObj.isFirstOrder4());
            getModel().setValue(SecondOrder1, exprObj.isSecondOrder1());
            getModel().setValue(SecondOrder2, exprObj.isSecondOrder2());
            getModel().setValue(SecondOrder3, exprObj.isSecondOrder3());
            getModel().setValue(SecondOrder4, exprObj.isSecondOrder4());

        }
        // Enabling follows the first ticked first-order box, checked in order 1 to 4, like
        // propertyChanged but without clearing any values. If none is ticked, enablement is left
        // alone. Example: with firstorder2 ticked, only secondorder2 is greyed out. Each cast
        // needs a non-null Boolean in the field.
        if ((boolean) getModel().getValue(FirstOrder1)) {
            this.getView().setEnable(false, SecondOrder1);
            this.getView().setEnable(true, SecondOrder2);
            this.getView().setEnable(true, SecondOrder3);
            this.getView().setEnable(true, SecondOrder4);
        } else if ((boolean) getModel().getValue(FirstOrder2)) {
            this.getView().setEnable(true, SecondOrder1);
            this.getView().setEnable(false, SecondOrder2);
            this.getView().setEnable(true, SecondOrder3);
            this.getView().setEnable(true, SecondOrder4);
        } else if ((boolean) getModel().getValue(FirstOrder3)) {
            this.getView().setEnable(true, SecondOrder1);
            this.getView().setEnable(true, SecondOrder2);
            this.getView().setEnable(false, SecondOrder3);
            this.getView().setEnable(true, SecondOrder4);
        } else if ((boolean) getModel().getValue(FirstOrder4)) {
            // The fourth first order leaves only secondorder2 enabled.
            this.getView().setEnable(false, SecondOrder1);
            this.getView().setEnable(true, SecondOrder2);
            this.getView().setEnable(false, SecondOrder3);
            this.getView().setEnable(false, SecondOrder4);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Each case acts only when the changed box is now ticked. Unticking a box changes nothing,
        // so the setValue(false) calls below do no further work even if they come back through
        // this method.
        switch (propName) {
            case "firstorder1":
                if ((boolean) getModel().getValue(FirstOrder1)) {
                    getModel().setValue(FirstOrder2, false);
                    getModel().setValue(FirstOrder3, false);
                    getModel().setValue(FirstOrder4, false);
                    // The matching second-order box is cleared before it is disabled, so the first
                    // and second order cannot name the same key. For example, ticking firstorder1
                    // leaves secondorder1 false and greyed out.
                    getModel().setValue(SecondOrder1, false);
                    this.getView().setEnable(false, SecondOrder1);
                    this.getView().setEnable(true, SecondOrder2);
                    this.getView().setEnable(true, SecondOrder3);
                    this.getView().setEnable(true, SecondOrder4);
                }
                break;
            case "firstorder2":
                if ((boolean) getModel().getValue(FirstOrder2)) {
                    getModel().setValue(FirstOrder1, false);
                    getModel().setValue(FirstOrder3, false);
                    getModel().setValue(FirstOrder4, false);
                    getModel().setValue(SecondOrder2, false);
                    this.getView().setEnable(true, SecondOrder1);
                    this.getView().setEnable(false, SecondOrder2);
                    this.getView().setEnable(true, SecondOrder3);
                    this.getView().setEnable(true, SecondOrder4);
                }
                break;
            case "firstorder3":
                if ((boolean) getModel().getValue(FirstOrder3)) {
                    getModel().setValue(FirstOrder1, false);
                    getModel().setValue(FirstOrder2, false);
                    getModel().setValue(FirstOrder4, false);
                    getModel().setValue(SecondOrder3, false);
                    this.getView().setEnable(true, SecondOrder1);
                    this.getView().setEnable(true, SecondOrder2);
                    this.getView().setEnable(false, SecondOrder3);
                    this.getView().setEnable(true, SecondOrder4);
                }
                break;
            case "firstorder4":
                if ((boolean) getModel().getValue(FirstOrder4)) {
                    getModel().setValue(FirstOrder1, false);
                    getModel().setValue(FirstOrder2, false);
                    getModel().setValue(FirstOrder3, false);
                    // The fourth first order clears and disables second orders 1, 3 and 4, leaving
                    // secondorder2 as the only second order it allows.
                    getModel().setValue(SecondOrder1, false);
                    getModel().setValue(SecondOrder3, false);
                    getModel().setValue(SecondOrder4, false);
                    this.getView().setEnable(false, SecondOrder1);
                    this.getView().setEnable(true, SecondOrder2);
                    this.getView().setEnable(false, SecondOrder3);
                    this.getView().setEnable(false, SecondOrder4);
                }
                break;
            case "secondorder1":
                // Second-order boxes act as a radio group: ticking one unticks the other three,
                // without touching the enablement set by the first order.
                if ((boolean) getModel().getValue(SecondOrder1)) {
                    getModel().setValue(SecondOrder2, false);
                    getModel().setValue(SecondOrder3, false);
                    getModel().setValue(SecondOrder4, false);
                }
                break;
            case "secondorder2":
                if ((boolean) getModel().getValue(SecondOrder2)) {
                    getModel().setValue(SecondOrder1, false);
                    getModel().setValue(SecondOrder3, false);
                    getModel().setValue(SecondOrder4, false);
                }
                break;
            case "secondorder3":
                if ((boolean) getModel().getValue(SecondOrder3)) {
                    getModel().setValue(SecondOrder1, false);
                    getModel().setValue(SecondOrder2, false);
                    getModel().setValue(SecondOrder4, false);
                }
                break;
            case "secondorder4":
                if ((boolean) getModel().getValue(SecondOrder4)) {
                    getModel().setValue(SecondOrder1, false);
                    getModel().setValue(SecondOrder2, false);
                    getModel().setValue(SecondOrder3, false);
                }
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // The key comparison ignores case, so a button key whose case differs from the constant
        // still matches.
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // The empty if-branch is the pass case. At least one first-order box must be ticked,
            // or an error notification shows and the dialog stays open.
            if ((boolean) getModel().getValue(FirstOrder1) || (boolean) getModel().getValue(FirstOrder2) || (boolean) getModel().getValue(FirstOrder3) || (boolean) getModel().getValue(FirstOrder4)) {
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("第一顺序不能全部为空。", "NewSortOrderEntryEdit_01", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // The same rule applies to the second-order group, which is checked only after the
            // first-order group passes.
            if ((boolean) getModel().getValue(SecondOrder1) || (boolean) getModel().getValue(SecondOrder2) || (boolean) getModel().getValue(SecondOrder3) || (boolean) getModel().getValue(SecondOrder4)) {
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("第二顺序不能全部为空。", "NewSortOrderEntryEdit_02", "fi-ai-formplugin", new Object[0]));
                return;
            }
            VchTplEntryNewSortOption exprObj = getExprObj();
            // The JSON is returned to the parent before the view closes. Cancel closes without
            // returning anything.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(exprObj));
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * Builds the option object straight from the eight model fields. Each cast needs the field to
     * hold a non-null Boolean.
     */
    private VchTplEntryNewSortOption getExprObj() {
        VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
        op.setFirstOrder1((boolean) getModel().getValue(FirstOrder1));
        op.setFirstOrder2((boolean) getModel().getValue(FirstOrder2));
        op.setFirstOrder3((boolean) getModel().getValue(FirstOrder3));
        op.setFirstOrder4((boolean)	 getModel().getValue(FirstOrder4));

        op.setSecondOrder1((boolean)getModel().getValue(SecondOrder1));
        op.setSecondOrder2((boolean)getModel().getValue(SecondOrder2));
        op.setSecondOrder3((boolean)getModel().getValue(SecondOrder3));
        op.setSecondOrder4((boolean)getModel().getValue(SecondOrder4));
        return op;
    }
}
