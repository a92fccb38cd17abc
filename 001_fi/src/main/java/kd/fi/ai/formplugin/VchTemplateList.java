package kd.fi.ai.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 凭证事务规则单据列表插件
 */
public class VchTemplateList  extends AbstractListPlugin{
}
