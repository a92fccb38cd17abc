/*
 * Builds a reconciliation detail sheet as an .xls workbook with Apache POI, stores it in a
 * temporary file cache and returns its download URL. exportDetail first runs initFormat, which
 * sets the currencyFormat field from the currency and the user's format settings. It then runs
 * setDetailTable, which writes a two-row header and the data rows, and finally writeFile, which
 * saves the bytes under a name from getTempFilename. The keys from getDetailList must be built
 * with flags that match those given to setDetailTable, because each key is paired by position with
 * a column type. openUrl hands a URL to the client view.
 */
package kd.fi.ai.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.cache.CacheHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * <p>excel导出工具类</p>
 *
 */
public class ExportUtil {

    /**
     * Written by initFormat and read by setDetailTable for each non-zero amount cell, so
     * initFormat must run on the same instance before setDetailTable is called directly.
     */
    private Format currencyFormat;

    /**
     * <p>使用客户端ClientProxy进行openUrl操作</p>
     *
     * @param url
     * @param formView
     * @see IClientViewProxy
     */
    public void openUrl(String url, IFormView formView) {
        // Queues an "openUrl" action with the given URL on the view's client proxy, for example
        // the URL returned by exportDetail.
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("openUrl", url);
    }

    /**
     * 获取对账明细导出的字段key列表
     *
     * @return 字段key列表
     */
    public static List<String> getDetailList(boolean billassist, boolean bizdc) {
        // Keys follow the column order of setDetailTable: business columns first, then six voucher
        // and comparison keys. Both flags true give 12 keys and both false give 10. billassist
        // must equal !noBillassist and bizdc must equal showBizDc at export, or keys pair with the
        // wrong column types.
        List<String> fieldList = new ArrayList<>();
        //左侧字段的key
        fieldList.add("entryentity.billorg");
        fieldList.add("entryentity.billentity");
        fieldList.add("entryentity.billno");
        if (billassist) {
            fieldList.add("entryentity.billassist");
        }
        //业务金额
        fieldList.add("entryentity.billamount");
        if (bizdc) {
            fieldList.add("entryentity.bizdc");
        }

        //右侧凭证字段的key
        fieldList.add("acctnum");
        fieldList.add("vchno");
        fieldList.add("dc");
        //业务金额
        fieldList.add("bizamt");
        //凭证金额
        fieldList.add("glamt");
        //差额
        fieldList.add("diff");
        return fieldList;
    }

    /**
     * 导出对账明细表
     * 1、表格表头
     * 2、金额单位
     *
     * @param dataRows
     */
    public String exportDetail(List<Map<String, String>> dataRows,
                               List<String> fieldList, DynamicObject currency,
                               boolean noBillassist, boolean showBizDc) {

        // The workbook is kept in memory until writeFile serializes it; one sheet holds the whole
        // report.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");

        // 决定这次导出使用什么样的数字展示格式
        initFormat(currency);

        // 把dataRows数据写入excel
        setDetailTable(wb, sheet, dataRows, fieldList, noBillassist, showBizDc);

        // 保存到临时文件缓存，供客户端获取下载
        String downloadUrl;
        try {
            // The localized report title becomes the prefix of the cached file name.
            downloadUrl = writeFile(wb, ResManager.loadKDString("对账明细表", "ExportUtil_0", "fi-ai-formplugin", new Object[0]));
        } catch (IOException e) {
            // An I/O failure while serializing or caching is rethrown as a business exception
            // carrying the stack trace text.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return downloadUrl;
    }

    private void initFormat(DynamicObject currency) {
        // 获取当前币别
        int amt = 2;
        String sign = "";
        // With no currency, amounts keep two fraction digits and an empty symbol.
        if (currency != null) {
            amt = currency.getInt("amtprecision");
            sign = currency.getString("sign");
        }
        // 获取用户设置的用户体验参数
        FormatObject fobj = InteServiceHelper.getUserFormat(ContextUtil.getUserId());

        // 自定义币别
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        // The symbol and minimum fraction digits override the user's own settings before the
        // currency format is built. For example, precision 2 formats 1234.5 with at least two
        // decimals.
        fobj.getCurrencyFormat().setMinimumFractionDigits(amt);
        this.currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
    }

    /**
     * 获取金额对比列名(业务系统,总账,差异)
     *
     * @return String[]字符数组
     */
    private static String[] getNames2() {
        // These three headers sit over the bizamt, glamt and diff columns, the last three keys
        // from getDetailList.
        return new String[]{ResManager.loadKDString("业务系统", "ExportUtil_1", "fi-ai-formplugin", new Object[0]), ResManager.loadKDString("总账", "ExportUtil_2", "fi-ai-formplugin", new Object[0]), ResManager.loadKDString("差异", "ExportUtil_3", "fi-ai-formplugin", new Object[0])};
    }

    /**
     * 以下代码负责把数据写入excel sheet中
     *
     * @param wb              excel工作簿对象
     * @param sheet           excel工作表对象
     * @param dataRows        数据列表
     * @param fieldList
     * @param noBillassist
     * @param showBizDc
     */
    public void setDetailTable(HSSFWorkbook wb, HSSFSheet sheet, List<Map<String, String>> dataRows,
                               List<String> fieldList, boolean noBillassist, boolean showBizDc) {
        // 计算业务单据表头的结束列和金额列的位置
        int head = 3;
        // head ends as the last column of the business-document block, and amountIndex as the
        // position of its amount column. Neither optional column gives 3 and 3. Both shown give
        // head 5 and amountIndex 4, because bizdc comes after the amount.
        int amountIndex = 3;
        if (!noBillassist) {
            head++;
            amountIndex++;
        }
        if (showBizDc) {
            head++;
        }
        // One style object is shared by every header and data cell, so all cells are centered.
        HSSFCellStyle style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);// 创建居中样式
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        HSSFRow row = sheet.createRow(0);
        HSSFRow row1 = sheet.createRow(1);
        // row为表头第一行,row1为表头第二行
        HSSFCell cell0 = row.createCell(0);
        cell0.setCellValue(new HSSFRichTextString(ResManager.loadKDString("业务单据", "ExportUtil_4", "fi-ai-formplugin", new Object[0])));
        // The top "business document" caption spans columns 0 to head of row 0.
        CellRangeAddress cellRange0 = new CellRangeAddress(0, 0, 0, (short) head);// 合并行
        sheet.addMergedRegion(cellRange0);
        cell0.setCellStyle(style);
        HSSFCell cell1 = row.createCell(head + 1);
        cell1.setCellValue(new HSSFRichTextString(ResManager.loadKDString("凭证", "ExportUtil_5", "fi-ai-formplugin", new Object[0])));
        // The voucher caption covers the three columns after the business block, above the
        // account, voucher number and direction names in row 1.
        CellRangeAddress cellRange1 = new CellRangeAddress(0, 0, head + 1, head + 3);// 合并行
        sheet.addMergedRegion(cellRange1);
        cell1.setCellStyle(style);
        // 获取业务单据列名
        List<String> namesList = getFirstPartColumns(noBillassist, showBizDc);
        // 获取金额对比列名
        String[] names2 = getNames2();
        // Holds one entry per column. Data writing reads it by fieldList position to decide
        // whether a value is formatted as an amount.
        List<String> typeList = new ArrayList<>(1 + names2.length); // 对应列的类型，影响显示的格式
        // 业务单据列名设置
        for (int i = 0; i < namesList.size(); i++) {
            // 金额列设置为AmountProp
            if (amountIndex == i) {
                typeList.add("AmountProp");
            } else {
                typeList.add("FieldProp");
            }

            HSSFCell cell = row1.createCell(i);
            cell.setCellValue(new HSSFRichTextString(namesList.get(i)));
            cell.setCellStyle(style);
        }
        // 金额对比列名设置
        for (int i = 0; i < names2.length; i++) {
            // 金额类的列统一设置为AmountProp
            typeList.add("AmountProp");
            // Comparison headers start at namesList.size(), which equals head + 4, and each spans
            // both header rows. With both flags on, they occupy columns 9 to 11.
            HSSFCell cell = row.createCell(i + namesList.size());
            cell.setCellValue(new HSSFRichTextString(names2[i]));
            CellRangeAddress cellRange = new CellRangeAddress(0, 1, i + namesList.size(), i + namesList.size());// 合并行
            sheet.addMergedRegion(cellRange);
            cell.setCellStyle(style);
        }

        // 数据写入到excel的行
        for (int h = 0; h < dataRows.size(); h++) {
            // Data starts at row 2, below the two header rows.
            HSSFRow createRow = sheet.createRow(h + 2);
            Map<String, String> dyn = dataRows.get(h);
            int mergeRow = 0; // 合并行数
            // mergeRow says how many sheet rows share this row's voucher and comparison cells. A
            // missing or empty value counts as 0.
            if (dyn.get("mergeRow") != null && !"".equals(dyn.get("mergeRow"))) {
                mergeRow = Integer.parseInt(dyn.get("mergeRow"));
            }
            // 按照实际数据fieldList里面定义的字段顺序来(取map的key)写入excel对应的列
            for (int i = 0; i < fieldList.size(); i++) {
                // 被合并的行不写凭证部分的列
                if (mergeRow == 0 && i > fieldList.size() - 7) {
                    // fieldList.size() - 7 is the last business column, so a larger i is one of
                    // the six voucher and comparison columns; with 12 keys, i 6 to 11 are skipped.
                    // Such cells stay uncreated when mergeRow is 0, because an earlier row's
                    // merged region covers them.
                    continue;
                }
                String number = fieldList.get(i);
                String type = typeList.get(i);
                String value = "";
                if (type.equals("FieldProp")) {// 其它字段
                    value = dyn.get(number);
                } else if (type.equals("AmountProp")) { // 金额处理
                    value = dyn.get(number);
                    // Blank and zero amounts, including "0E-10", leave the cell empty. A
                    // non-numeric string makes Double.parseDouble throw NumberFormatException.
                    if (StringUtils.isBlank(value) || value.equals("0E-10") || Double.parseDouble(value) == 0) {
                        value = "";
                    } else {
                        // The non-zero value goes through BigDecimal to the currency format built
                        // by initFormat.
                        value = currencyFormat.format(new BigDecimal(value));
                    }
                }
                HSSFCell cell = createRow.createCell(i);
                cell.setCellValue(value);

                // A mergeRow of 1 writes voucher cells without merging. A larger value merges each
                // of the six cells down mergeRow rows. For example, h 0 with mergeRow 3 spans
                // sheet rows 2 to 4, so the next two data rows should carry mergeRow 0.
                if (mergeRow > 1 && i > fieldList.size() - 7) {
                    CellRangeAddress cellRange = new CellRangeAddress(h + 2, h + mergeRow + 1, i, i);
                    sheet.addMergedRegion(cellRange);
                }
                cell.setCellStyle(style);
            }
        }
    }

    private String writeFile(HSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String uri;
        try {
            outStream = new ByteArrayOutputStream();
            // The workbook is serialized fully into memory, then wrapped as an input stream for
            // the cache.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // saveAsUrl receives the generated file name, the bytes and 10000, and returns the URL
            // given back to the caller.
            uri = CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
        } finally {
            // Both streams are closed even when writing or saving throws. The IOException still
            // propagates to exportDetail.
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }

        }

        return uri;
    }

    protected String getTempFilename(String formName) {
        // The name joins the title, a timestamp down to milliseconds with a 12-hour hh hour field,
        // and the current user name, ending in ".xls".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xls";
    }

    /**
     * 获取普通的单元格样式
     *
     * @param wb
     * @return
     */
    public HSSFCellStyle getCellStyle(HSSFWorkbook wb) {
        // Thin borders on all four sides with a solid foreground fill. The fill color is left at
        // its default.
        HSSFCellStyle numberStyle = wb.createCellStyle();
        numberStyle.setBorderLeft(BorderStyle.THIN);
        numberStyle.setBorderTop(BorderStyle.THIN);
        numberStyle.setBorderRight(BorderStyle.THIN);
        numberStyle.setBorderBottom(BorderStyle.THIN);
        numberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        numberStyle.setHidden(false);
        return numberStyle;
    }

    /**
     * <p>获取表格头样式，未取得时再按表头格式创建</p>
     *
     * @param wb
     * @return
     */
    public HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        // Returns a fresh default style created on the workbook. setDetailTable adds centering to
        // it afterwards.
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        if (headColumnStyle == null) {
            // 创建表格头列单元格样式
            headColumnStyle = createHssfCellStyle(wb);
        }
        return headColumnStyle;
    }

    /**
     * <p>创建表格头列单元格样式</p>
     *
     * @param wb
     * @return
     */
    public HSSFCellStyle createHssfCellStyle(HSSFWorkbook wb) {
        // Same borders and fill as getCellStyle, plus centering in both directions.
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }


    /**
     * 获取业务单据列名
     *
     * @return
     */
    private static String[] getNames() {
        // "billassist" and "bizdc" are placeholders. getFirstPartColumns replaces them with
        // localized names or drops them, so they never appear as headers.
        return new String[]{ResManager.loadKDString("业务组织", "ExportUtil_12", "fi-ai-formplugin", new Object[0]),
                ResManager.loadKDString("业务对象", "ExportUtil_13", "fi-ai-formplugin", new Object[0]),
                ResManager.loadKDString("单据编号", "ExportUtil_14", "fi-ai-formplugin", new Object[0]),
                "billassist",
                ResManager.loadKDString("金额", "ExportUtil_15", "fi-ai-formplugin", new Object[0]),
                "bizdc", ResManager.loadKDString("科目", "ExportUtil_16", "fi-ai-formplugin", new Object[0]),
                ResManager.loadKDString("凭证号", "ExportUtil_17", "fi-ai-formplugin", new Object[0]),
                ResManager.loadKDString("借贷方向", "ExportUtil_18", "fi-ai-formplugin", new Object[0])};
    }

    /**
     * <p>获取左侧业务详单头,根据是否启用业务维度和借贷方向做相应的调整</p>
     *
     * @param noBillassist
     * @param showBizDc
     * @return
     */
    public List<String> getFirstPartColumns(boolean noBillassist, boolean showBizDc) {
        // Keeps the order of getNames and substitutes each placeholder only when its flag asks for
        // it. Both flags off give 7 names, and both on give 9: organization, object, bill number,
        // business dimension, amount, direction, account, voucher number, direction.
        List<String> retCol = new ArrayList<>();
        Set<String> handleShowFields = new HashSet<String>() {{
            add("billassist");
            add("bizdc");
        }};

        String[] names = getNames();
        for (int i = 0; i < names.length; i++) {
            String colName = names[i];
            if (handleShowFields.contains(colName)) {
                // 根据启用业务维度参数控制业务维度列
                if (!noBillassist && "billassist".equals(colName)) {
                    retCol.add(ResManager.loadKDString("业务维度", "ExportUtil_19", "fi-ai-formplugin", new Object[0]));
                }
                // 根据借贷方向判断业务系统是否存在借贷方向
                if (showBizDc && "bizdc".equals(colName)) {
                    retCol.add(ResManager.loadKDString("借贷方向", "ExportUtil_18", "fi-ai-formplugin", new Object[0]));
                }
            } else {
                retCol.add(colName);
            }
        }

        return retCol;
    }
}
