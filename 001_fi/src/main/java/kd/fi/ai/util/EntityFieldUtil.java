package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.cache.CacheKey;

/**
 * Keeps the settings of one voucher template row on one entry of the source bill. The build reads
 * the source rows of a template row from a single entry (a subentry with its parent entry), so the
 * fields its settings (account, assistant dimensions, currency, rate, cash flow, ...) take values
 * from must all lie in the header or that entry. The template keeps, in its page cache under each
 * row's key, which entries each setting of the row uses ({setting: [entry, ...]}); a setting
 * dialog gets that value as the "ai_vchtemplatecachekey" parameter and checks its result against
 * the other settings before it returns it.
 */
public class EntityFieldUtil {

	/**
	 * Matches identifiers and dotted paths such as "material.number"; only the first segment is
	 * looked up in the field map.
	 */
	private static final Pattern FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

	/**
	 * The row's entry use the opener passed to this setting dialog.
	 */
	public static String getCacheValueFromFormParameter(IFormView view) {
		return (String) view.getFormShowParameter().getCustomParam(CacheKey.CACHE_AI_VCHTEMPLATEKEY);
	}

	/**
	 * Checks the setting of currentFormId against the source bill: the fields it names, together
	 * with those of the row's other settings in cacheValue, must come from one entry. The result
	 * carries the setting as dataStr; when it passes, its message holds the setting's entry use,
	 * which putPageCache records; when not, the message tells the user which entries clash.
	 */
	public static VchReturnData validateDiffEntry(Object input, String currentFormId, String entitynumber,
			String cacheValue) {
		VchReturnData returnData = new VchReturnData();
		// A String input is kept as it is; any other object is serialized so the result always
		// carries text.
		String dataStr = input == null || input instanceof String ? (String) input : SerializationUtils.toJsonString(input);
		returnData.setDataStr(dataStr);
		MainEntityType entityType = getEntityType(entitynumber);
		Set<String> entries = new LinkedHashSet<>();
		if (entityType != null && dataStr != null) {
			Map<String, String> fieldEntries = getFieldEntries(entityType);
			// A String is scanned as text, or parsed if it looks like JSON; an object goes back
			// through JSON to Maps and Lists.
			collectEntries(input instanceof String ? dataStr : JSON.parse(dataStr), fieldEntries, entries);
		}
		// Without a known entity the check passes, and it records an empty entry use.
		if (entityType != null) {
			Map<String, EntityType> all = entityType.getAllEntities();
			Set<String> rowEntries = new LinkedHashSet<>(entries);
			for (Map.Entry<String, List<String>> setting : readCache(cacheValue).entrySet()) {
				// The current setting's earlier use is skipped, so a changed setting replaces its
				// old entries rather than adding to them.
				if (!setting.getKey().equals(String.valueOf(currentFormId))) {
					// Entries the bill no longer has are dropped, so stale cache values cannot
					// cause a clash.
					setting.getValue().stream().filter(all::containsKey).forEach(rowEntries::add);
				}
			}
			if (!onOneEntry(entityType, rowEntries)) {
				List<String> names = new ArrayList<>();
				for (String entry : rowEntries) {
					// Every entry here is in all: this setting's entries come from the entity, and
					// the others were filtered above.
					String caption = all.get(entry).getDisplayName() == null ? null : all.get(entry).getDisplayName().toString();
					names.add(StringUtils.isBlank(caption) ? entry : caption);
				}
				returnData.setStatus(false);
				returnData.setMessage(String.format(ResManager.loadKDString("取值字段来自不同的单据分录（%s），同一凭证分录的取值只能来自同一单据分录。",
						"EntityFieldUtil_0", "fi-ai-formplugin", new Object[0]), String.join("、", names)));
				return returnData;
			}
		}
		Map<String, List<String>> use = new LinkedHashMap<>();
		// Only this setting's own entries are returned, not the whole row's, so putPageCache
		// merges them under its key.
		use.put(String.valueOf(currentFormId), new ArrayList<>(entries));
		returnData.setStatus(true);
		returnData.setMessage(SerializationUtils.toJsonString(use));
		return returnData;
	}

	/**
	 * Records the entry use of the setting that retData was checked for in the row's cache value.
	 */
	public static void putPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
		Map<String, List<String>> use = readCache(retData.getMessage());
		// A failed check's message is plain text, which reads as empty, so nothing is recorded.
		if (use.isEmpty()) {
			return;
		}
		Map<String, List<String>> row = readCache(pageCache.get(cacheKey));
		// This overwrites this setting's previous entry list and keeps the other settings' lists.
		row.putAll(use);
		pageCache.put(cacheKey, SerializationUtils.toJsonString(row));
	}

	/**
	 * Drops the setting that retData was checked for from the row's cache value, as when it is
	 * emptied.
	 */
	public static void clearPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
		Map<String, List<String>> row = readCache(pageCache.get(cacheKey));
		row.keySet().removeAll(readCache(retData.getMessage()).keySet());
		// Removing the key once no setting remains means a later read finds the cache blank.
		if (row.isEmpty()) {
			pageCache.remove(cacheKey);
		} else {
			pageCache.put(cacheKey, SerializationUtils.toJsonString(row));
		}
	}

	private static Map<String, List<String>> readCache(String value) {
		// Anything that is not a JSON object, including a failure message, reads as an empty use.
		if (StringUtils.isBlank(value) || !value.trim().startsWith("{")) {
			return new LinkedHashMap<>();
		}
		return JSON.parseObject(value, new TypeReference<LinkedHashMap<String, List<String>>>() {
		});
	}

	/**
	 * The source bill, or the event class when the number is its id.
	 */
	private static MainEntityType getEntityType(String entitynumber) {
		if (StringUtils.isBlank(entitynumber)) {
			return null;
		}
		// An all-digit number is taken as an event class id; Long.valueOf throws if it exceeds the
		// long range.
		if (entitynumber.chars().allMatch(Character::isDigit)) {
			return AiEventMetaUtil.getEntityType(Long.valueOf(entitynumber));
		}
		return MetadataServiceHelper.getDataEntityType(entitynumber);
	}

	/**
	 * The entry of each field and entry of the entity; header fields are left out.
	 */
	private static Map<String, String> getFieldEntries(MainEntityType entityType) {
		Map<String, String> fieldEntries = new LinkedHashMap<>();
		for (EntityType type : entityType.getAllEntities().values()) {
			if (type == entityType) {
				continue;
			}
			// Each entry maps to itself, so "entryentity.qty" resolves through its first segment.
			fieldEntries.put(type.getName(), type.getName());
			for (IDataEntityProperty prop : type.getProperties()) {
				// Names also held by the header stay unmapped, so a header field never ties a
				// setting to an entry.
				if (!entityType.getProperties().containsKey(prop.getName())) {
					// When two entries share a field name, the first entry in getAllEntities order
					// keeps it.
					fieldEntries.putIfAbsent(prop.getName(), type.getName());
				}
			}
		}
		return fieldEntries;
	}

	/**
	 * The entries of the fields named in the texts of the value (a field as "qty", "material.number"
	 * or "entryentity.qty"; texts holding JSON are read as such).
	 */
	private static void collectEntries(Object value, Map<String, String> fieldEntries, Set<String> entries) {
		if (value instanceof Map) {
			// Only values are scanned; map keys are never read as fields.
			for (Object item : ((Map<?, ?>) value).values()) {
				collectEntries(item, fieldEntries, entries);
			}
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				collectEntries(item, fieldEntries, entries);
			}
		} else if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.startsWith("{") && text.endsWith("}") || text.startsWith("[") && text.endsWith("]")) {
				try {
					collectEntries(JSON.parse(text), fieldEntries, entries);
					return;
				} catch (RuntimeException notJson) {
					// an expression in braces, read as text below
				}
			}
			Matcher matcher = FIELD.matcher(text);
			while (matcher.find()) {
				// Words that name no entry field, such as operators or literals, are ignored.
				String entry = fieldEntries.get(matcher.group().split("\\.")[0]);
				if (entry != null) {
					entries.add(entry);
				}
			}
		}
	}

	/**
	 * Whether the entries lie on one line of entry and subentries, so one entry's rows serve them
	 * all.
	 */
	private static boolean onOneEntry(MainEntityType entityType, Set<String> entries) {
		Map<String, EntityType> all = entityType.getAllEntities();
		List<String> deepest = new ArrayList<>();
		for (String entry : entries) {
			List<String> line = new ArrayList<>();
			// The line runs from the entry up through its parents, stopping before the header, for
			// example [subentry, entry].
			for (EntityType type = all.get(entry); type != null && type != entityType; type = type.getParent()) {
				line.add(type.getName());
			}
			// An entry below or equal to the deepest entry so far replaces it. The order of the
			// set does not matter: {entry, subentry} gives [subentry, entry] either way.
			if (line.contains(deepest.isEmpty() ? entry : deepest.get(0))) {
				deepest = line;
			} else if (!deepest.contains(entry)) {
				// An entry on another branch, such as two sibling entries, cannot be served by one
				// entry's rows.
				return false;
			}
		}
		// An empty set, meaning header fields only, passes.
		return true;
	}
}
