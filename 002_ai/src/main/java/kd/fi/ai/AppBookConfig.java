package kd.fi.ai;

/**
 * How an application keeps its business books: the book entity, its book type entity, the table
 * that links general-ledger books to them, and the book entity's organisation and type fields.
 */
public class AppBookConfig {

	/**
	 * These fields are public and not final, so any holder can change them after construction.
	 */
	public String appNumber;
	public String bookEntity;
	public String bookTypeEntity;
	public String acctBookEnryTableName;
	public String bookEntityOrgField;
	public String bookEntityTypeField;

	/**
	 * All six arguments are strings, so arguments passed in the wrong order still compile; keep
	 * the field order.
	 */
	public AppBookConfig(String appNumber, String bookEntity, String bookTypeEntity, String acctBookEnryTableName,
			String bookEntityOrgField, String bookEntityTypeField) {
		this.appNumber = appNumber;
		this.bookEntity = bookEntity;
		this.bookTypeEntity = bookTypeEntity;
		this.acctBookEnryTableName = acctBookEnryTableName;
		this.bookEntityOrgField = bookEntityOrgField;
		this.bookEntityTypeField = bookEntityTypeField;
	}
}
