// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp: the designer metadata of a flex panel.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
