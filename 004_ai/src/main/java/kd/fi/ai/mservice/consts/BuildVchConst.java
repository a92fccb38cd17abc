package kd.fi.ai.mservice.consts;

/**
 * @class name：BuildVchConst
 * meta data information： 凭证报表(ai_vchtemplate)
 *
 */
public interface BuildVchConst {

    /** 凭证报表 */
    String FormId_VchTemplate = "ai_vchtemplate";

    /*  精简的fxml 报表模板解析成的 xml字符串 */
    String Key_FXml = "fxml";
    /*  精简前的fxml 报表模板解析成的 xml字符串 */
    String Key_FXmlLang = "fxmllang";
}
