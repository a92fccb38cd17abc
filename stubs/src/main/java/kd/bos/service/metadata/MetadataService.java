// Stand-in for the platform class kd.bos.service.metadata.MetadataService: the metadata service reached through kd.bos.service.ServiceFactory.
package kd.bos.service.metadata;

public interface MetadataService {

	/** The form's client metadata as JSON: its controls as "items", an entry with its fields as "columns". */
	String loadClientFormMeta(String formId);
}
