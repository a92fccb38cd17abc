/*
 * Builds two bar charts on the home form that compare, per category, last month's and this month's
 * record counts for the accounting organization id read from cache key "org". After new data is
 * created, the x-axis builder runs this month's query, keeps at most the five largest categories
 * and records their keys in typeLists1 or typeLists2. The chart-data builder then reruns this
 * month's query for the green series and looks up each recorded key in last month's results for
 * the blue series. Month boundaries are fixed when the plugin instance is created, and every query
 * filters on orgId, so afterCreateNewData sets orgId before building any chart.
 */
package kd.fi.edah.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.util.TimeUtils;

/**
 * 业务含义：我的应用首页插件
 */
public class EdahApphomeEdit extends AbstractFormPlugin {
    /**
     * Control keys of the two histogram charts, also passed to the chart helpers to choose which
     * query pair they run.
     */
    private static String EVENTNUM = "eventnum";
    private static String EVENTHOUSENUM = "eventhousenum";
    /**
     * Stays 0 until afterCreateNewData parses the cached organization; every query binds it as the
     * organization parameter.
     */
    private Long orgId = 0L;

    /**
     * Category keys shown on the x-axis, in this month's descending-count order, filled by
     * setHandlechartXaxisTick and used to line last month's counts up with the same bar positions;
     * typeLists1 holds event class names, typeLists2 source bill entity numbers.
     */
    private List<String> typeLists1 = new ArrayList<>();
    private List<String> typeLists2 = new ArrayList<>();

    /**
     * These strings bound the half-open ranges [firstDayOfLastMonth, firstDayOfMonth) and
     * [firstDayOfMonth, firstDayOfNextMonth) used by the queries, and are computed once per plugin
     * instance.
     */
    private String firstDayOfLastMonth = TimeUtils.getFirstDayOfLastMonth();
    private String firstDayOfMonth = TimeUtils.getFirstDayOfMonth();
    private String firstDayOfNextMonth = TimeUtils.getFirstDayOfNextMonth();

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Counts last month's events with status '1' per Chinese event class name, keyed by name so
     * they can be looked up for the categories chosen from this month's data; a class with no
     * events last month is simply absent from the map.
     */
    private HashMap<String, Integer> getEventnumLastMonth() {
        HashMap<String, Integer> map = new HashMap<>(16);
        // Joining the localized table on flocaleid 'zh_CN' makes the class name the grouping key,
        // and the descending count order puts the largest categories first.
        String sql = "select b.fname fname ,count(1) fnum from t_ai_event a , t_ai_eventclass_l b  where a.feventclass = b.fid and b.flocaleid ='zh_CN' and a.fstatus='1'  and a.forg = ? and a.fcreatetime >=to_date(?) and a.fcreatetime <to_date(?) group by b.fname order by count(b.fname) desc";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql, new Object[]{orgId, firstDayOfLastMonth, firstDayOfMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("FNUM");
                String type = row.getString("FNAME");
                map.put(type, num);
            }
        }
        return map;
    }

    /**
     * Runs the same event-class query over the current month but returns two parallel lists under
     * "types" and "nums", keeping the descending order that the top-five cut depends on.
     */
    private HashMap<String, List<Object>> getEventnumMonth() {
        HashMap<String, List<Object>> map = new HashMap<>(2);
        List<Object> types = new ArrayList<Object>(5);
        List<Object> nums = new ArrayList<Object>(5);
        String sql = "select b.fname fname ,count(1) fnum from t_ai_event a , t_ai_eventclass_l b  where a.feventclass = b.fid and b.flocaleid ='zh_CN' and a.fstatus='1'  and a.forg = ? and a.fcreatetime >=to_date(?) and a.fcreatetime <to_date(?) group by b.fname order by count(b.fname) desc";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql, new Object[]{orgId, firstDayOfMonth, firstDayOfNextMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("FNUM");
                String type = row.getString("FNAME");
                types.add(type);
                nums.add(num);
            }
        }
        map.put("types", types);
        map.put("nums", nums);
        return map;
    }

    /**
     * Counts last month's rows in t_ai_bizvoucher per fsourcebill, excluding rows whose source
     * bill is 'ai_event', keyed by source bill so values can be matched to the chosen categories.
     */
    private HashMap<String, Integer> getEventhousenumLastMonth() {
        HashMap<String, Integer> map = new HashMap<>(16);
        String sql = "select fsourcebill ,count(1) num from t_ai_bizvoucher  where fsourcebill !='ai_event'  and forgid = ? and fcreatetime >=to_date(?) and fcreatetime <to_date(?) group by fsourcebill  order by count(fsourcebill) desc";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql, new Object[]{orgId, firstDayOfLastMonth, firstDayOfMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                map.put(type, num);
            }
        }
        return map;

    }

    /**
     * Current-month form of the voucher-source query, returning ordered parallel "types" and
     * "nums" lists.
     */
    private HashMap<String, List<Object>> getEventhousenumMonth() {
        HashMap<String, List<Object>> map = new HashMap<>(2);
        List<Object> types = new ArrayList<Object>(5);
        List<Object> nums = new ArrayList<Object>(5);
        String sql = "select fsourcebill ,count(1) num from t_ai_bizvoucher  where fsourcebill !='ai_event'  and forgid = ? and fcreatetime >=to_date(?) and fcreatetime <to_date(?) group by fsourcebill  order by count(fsourcebill) desc";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql, new Object[]{orgId, firstDayOfMonth, firstDayOfNextMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                types.add(type);
                nums.add(num);
            }
        }
        map.put("types", types);
        map.put("nums", nums);
        return map;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取缓存的核算组织
        String orgString = CacheHelper.getOrg("org");
        // A blank cache entry skips all chart building; a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        if (!StringUtils.isBlank(orgString)) {
            orgId = Long.parseLong(orgString);
            if (orgId == 0) {
                // Id 0 only raises the tip; chart building continues with orgId 0.
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EdahApphomeEdit_0", "fi-ai-formplugin"));

            }
            HistogramChart customchart1 = getControl(EVENTNUM);
            HistogramChart customchart2 = getControl(EVENTHOUSENUM);
            if (customchart1 != null) {
                // The x-axis call has to run before setHandleChartData because it fills
                // typeLists1, which the last-month lookup reads by position.
                customchart1.clearData();
                setHandlechartXaxisTick(customchart1, EVENTNUM);
                // With no categories this month no y-axis, series or legend settings are added.
                if (!typeLists1.isEmpty()) {
                    setHandleChartData(customchart1, EVENTNUM, typeLists1);
                    customchart1.setMargin(Position.left, "40px");
                    customchart1.setMargin(Position.top, "30px");
                    customchart1.setLegendPropValue("itemWidth", 10);
                    customchart1.setLegendPropValue("itemHeight", 10);
                }
            } else if (customchart2 != null) {
                customchart2.clearData();
                setHandlechartXaxisTick(customchart2, EVENTHOUSENUM);
                if (!typeLists2.isEmpty()) {
                    setHandleChartData(customchart2, EVENTHOUSENUM, typeLists2);
                    customchart2.setMargin(Position.left, "40px");
                    customchart2.setMargin(Position.top, "30px");
                    customchart2.setLegendPropValue("itemWidth", 10);
                    customchart2.setLegendPropValue("itemHeight", 10);
                }
            }
        }
    }

    //X轴类型
    private Axis setHandlechartXaxisTick(HistogramChart customchart, String type) {
        // Builds the category x-axis from this month's query, keeping at most five categories: for
        // example, seven returned classes give size 5 and keep the top five by count. It also
        // appends each chosen key to typeLists1 or typeLists2.
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("", "", ""), AxisType.category);
        List<String> xDimensions = new ArrayList<String>(5);
        if (EVENTNUM.equals(type)) {
            HashMap<String, List<Object>> mapTypes = getEventnumMonth();
            if (mapTypes != null) {
                List<Object> types = mapTypes.get("types");
                if (types != null) {
                    int size = types.size() <= 5 ? types.size() : 5;
                    for (int i = 0; i < size; i++) {
                        xDimensions.add(types.get(i).toString());
                        typeLists1.add(types.get(i).toString());
                    }
                }
            }
        } else if (EVENTHOUSENUM.equals(type)) {
            HashMap<String, List<Object>> mapTypes = getEventhousenumMonth();
            if (mapTypes != null) {
                List<Object> types = mapTypes.get("types");
                if (types != null) {
                    int size = types.size() <= 5 ? types.size() : 5;
                    for (int i = 0; i < size; i++) {
                        // Source bills are entity numbers, so the label uses the entity's display
                        // name when it has one, while the raw number goes into typeLists2 to match
                        // the keys of last month's map.
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(types.get(i).toString());
                        if (entityType.getDisplayName() != null) {
                            xDimensions.add(entityType.getDisplayName().toString());
                        } else {
                            xDimensions.add(types.get(i).toString());
                        }
                        typeLists2.add(types.get(i).toString());
                    }
                }
            }
        }
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("nameGap", "5");
        HashMap<String, Object> map = new HashMap<>();
        // ECharts padding runs top, right, bottom, left; the negative values shift the axis name
        // relative to the axis.
        int[] padding = {0, 0, -25, -35};
        map.put("padding", padding);
        xaxis.setPropValue("nameTextStyle", map);
        HashMap<String, Object> axisTick = new HashMap<>();
        // Interval 0 makes every category label draw, while the tick marks themselves are hidden.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis, "#999999");
        return xaxis;
    }

    //设置EChart图形
    private void setHandleChartData(HistogramChart customchart, String type, List<String> typeLists) {
        // Adds the count y-axis and two bar series, blue "上月" (last month) from getHandleChartData
        // and green "本月" (this month) from getHandleChartData2, both indexed by the same x-axis
        // positions.
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(条数)", "EdahApphomeEdit_1", "fi-ai-formplugin"), AxisType.value);
        taskNumberAxis.setPosition(Position.insideTopLeft);
        taskNumberAxis.setPropValue("nameGap", "5");
        HashMap<String, Object> map = new HashMap<>();
        int[] padding = {0, 0, 5, -45};
        map.put("padding", padding);
        taskNumberAxis.setPropValue("nameTextStyle", map);

        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("上月", "EdahApphomeEdit_3", "kd.fi.edah.formplugin"));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        Integer[] handleTaskData = getHandleChartData(type, typeLists);
        expireSeries.setData(handleTaskData);
        map = new HashMap<>();
        HashMap<String, Object> normap = new HashMap<>();

        // The color is an ECharts gradient expression held as text; the path itemStyle, normal,
        // color passed to addFuncPath below names exactly where that string sits in the property
        // map.
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#1E90FF'}, {\"offset\": 1, \"color\": '#1E90FF'}])");
        normap.put("normal", map);
        expireSeries.setPropValue("itemStyle", normap);
        List<Object> list = new ArrayList<Object>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries.addFuncPath(list);
        expireSeries.setLabel((Label) null);

        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("本月", "EdahApphomeEdit_2", "fi-ai-formplugin"));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(2000);
        Integer[] handleTaskData2 = getHandleChartData2(type);
        expireSeries2.setData(handleTaskData2);
        map = new HashMap<>();
        normap = new HashMap<>();
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#008000'}, {\"offset\": 1, \"color\": '#008000'}])");
        normap.put("normal", map);
        expireSeries2.setPropValue("itemStyle", normap);
        list = new ArrayList<Object>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel((Label) null);

        HashMap<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        HashMap<String, Object> splitLine = new HashMap<>();
        HashMap<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);
        setLineColor(taskNumberAxis, "#999999");

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);

        customchart.setShowTooltip(true);
        // Binding comes last, after every axis, series, legend and tooltip setting is in place.
        customchart.bindData((BindingContext) null);

    }

    //上月取数
    private Integer[] getHandleChartData(String type, List<String> typeLists) {
        // Last month's counts in the order of typeLists; the array always has five slots, and
        // slots past the list, or for a category absent from last month's map, stay null. Example:
        // typeLists [A, B] with last month {B=4} gives [null, 4, null, null, null].
        Integer[] num = new Integer[5];
        if (typeLists != null) {
            if (EVENTNUM.equals(type)) {
                HashMap<String, Integer> map = getEventnumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            } else if (EVENTHOUSENUM.equals(type)) {
                HashMap<String, Integer> map = getEventhousenumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            }
        }
        return num;

    }

    //本月取数
    private Integer[] getHandleChartData2(String type) {
        // This month's counts in query order, cut to five; since the x-axis read the same
        // descending order, index i matches the i-th category.
        Integer[] num = new Integer[5];
        if (EVENTNUM.equals(type)) {
            HashMap<String, List<Object>> mapTypes = getEventnumMonth();
            if (mapTypes != null) {
                List<Object> nums = mapTypes.get("nums");
                if (nums != null) {
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }
            }
        } else if (EVENTHOUSENUM.equals(type)) {
            HashMap<String, List<Object>> mapTypes = getEventhousenumMonth();
            if (mapTypes != null) {
                List<Object> nums = mapTypes.get("nums");
                if (nums != null) {
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }
            }
        }
        return num;
    }

    /**
     * Writes axisLine.lineStyle.color so the axis line is drawn in the given color.
     */
    private void setLineColor(Axis axix, String color) {
        HashMap<String, Object> axisLineMap = new HashMap<>();
        HashMap<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }


}
