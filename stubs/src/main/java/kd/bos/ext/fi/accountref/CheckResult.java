// Stand-in for the platform class kd.bos.ext.fi.accountref.CheckResult: the answer of a service asked whether an account table move may go ahead; one made with no objection lets it.
package kd.bos.ext.fi.accountref;

public class CheckResult {
}
