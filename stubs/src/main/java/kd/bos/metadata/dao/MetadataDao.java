// Stand-in for the platform class kd.bos.metadata.dao.MetadataDao: reads designer metadata; an entity's metadata id is its number here.
package kd.bos.metadata.dao;

import kd.bos.entity.MetadataFiles;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

	public static String getIdByNumber(String number, MetaCategory category) {
		return MetadataFiles.get(number) == null ? null : number;
	}

	public static Object readMeta(String id, MetaCategory category) {
		return id == null ? null : new EntityMetadata(id);
	}
}
