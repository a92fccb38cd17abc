/*
 * Declares a public class with one no-argument BuildVoucher method.
 */
package kd.fi.ai.api;

public class BuildVchAPI {
    public void BuildVoucher(){};
}
