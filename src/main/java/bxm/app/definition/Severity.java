/*
 * Enumerates four severity levels, each pairing a numeric rank that grows with severity with its
 * upper-case name, both read back through accessors.
 */
package bxm.app.definition;

public enum Severity {
	CRITICAL(400, "CRITICAL"),
	HIGH(300, "HIGH"),
	MEDIUM(200, "MEDIUM"),
	LOW(100, "LOW");
	
	private int severity;
	private String severityName;
	private Severity(int severity, String severityName) {
		this.severity = severity;
		this.severityName = severityName;
	}
	
	public int severity() {
		return this.severity;
	}
	
	public String severityName() {
		return severityName;
	}
}
