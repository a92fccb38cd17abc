/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.ai.formplugin;

public class DapBillEdit 
{}
